/*
 * Base of every schematic class; field values live in schematicValues, keyed by field name.
 */
package hu.obmetix.z2.schematic

abstract class Schematic<ST : Schematic<ST>> {

    val schematicValues = mutableMapOf<String, Any?>()

    fun schematicChange(field: String, index: Int, value: Any?) {
        schematicValues[field] = value
    }

}
