package hu.obmetix.z2.schematic

import hu.obmetix.z2.schematic.schema.Schema

/**
 * The schematic compiler plugin replaces these bodies in each companion.
 */
interface SchematicCompanion<ST : Schematic<ST>> {

    val schematicSchema: Schema
        get() = TODO()

    fun newInstance(): ST = TODO()

    fun protoEncode(value: ST): ByteArray = TODO()

    fun protoDecode(wireFormat: ByteArray): ST = TODO()

}
