/*
 * Writes strings as length-delimited protobuf fields; string() with no argument has an empty
 * default.
 */
package hu.obmetix.z2.schematic.schema

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream

class StringSchemaField(default: String) : SchemaField<String>(default) {

    /**
     * A value that is not a String fails the cast with ClassCastException.
     */
    override fun encode(out: CodedOutputStream, fieldNumber: Int, value: Any) = out.writeString(fieldNumber, value as String)

    override fun decode(input: CodedInputStream): String = input.readString()

}

fun string(default: String = "") = StringSchemaField(default)
