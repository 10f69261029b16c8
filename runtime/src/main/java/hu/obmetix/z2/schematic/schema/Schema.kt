/*
 * Describes a schematic class by its companion and its ordered fields. It moves values between a
 * schematic's value map and protobuf wire format.
 */
package hu.obmetix.z2.schematic.schema

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.WireFormat
import hu.obmetix.z2.schematic.Schematic
import hu.obmetix.z2.schematic.SchematicCompanion
import java.io.ByteArrayOutputStream

class Schema(val companion: SchematicCompanion<*>, vararg val fields: SchemaField<*>) {

    fun initValues(schematic: Schematic<*>): Schematic<*> {
        // Nullable fields start as null whatever their default, so note, declared with string(),
        // starts null rather than empty.
        fields.forEach { schematic.schematicValues[it.name] = if (it.nullable) null else it.default }
        return schematic
    }

    /**
     * The field number of each field is its position + 1, null values are left out.
     */
    fun encode(schematic: Schematic<*>): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = CodedOutputStream.newInstance(bytes)
        fields.forEachIndexed { index, field ->
            schematic.schematicValues[field.name]?.let { field.encode(out, index + 1, it) }
        }
        // CodedOutputStream buffers its writes, so without flush the array could miss trailing
        // fields.
        out.flush()
        return bytes.toByteArray()
    }

    fun decode(wireFormat: ByteArray): Schematic<*> {
        // Decoding starts from the companion's new instance, so fields absent from the input keep
        // their initial values.
        val schematic = companion.newInstance()
        val input = CodedInputStream.newInstance(wireFormat)
        while (true) {
            val tag = input.readTag()
            if (tag == 0) break
            // Field number 1 maps to index 0; numbers with no matching field are skipped rather
            // than failing.
            val field = fields.getOrNull(WireFormat.getTagFieldNumber(tag) - 1)
            if (field == null) input.skipField(tag) else schematic.schematicValues[field.name] = field.decode(input)
        }
        return schematic
    }

}
