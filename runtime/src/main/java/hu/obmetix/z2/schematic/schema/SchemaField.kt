/*
 * Base of a typed schema field. It holds the default value, the name and nullability that define
 * sets, and the protobuf encoding of one value. define returns the field itself so it can wrap the
 * delegate expression in generated code.
 */
package hu.obmetix.z2.schematic.schema

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import kotlin.reflect.KProperty

abstract class SchemaField<T>(val default: T) {

    lateinit var name: String

    var nullable = false

    fun define(name: String, nullable: Boolean): SchemaField<T> {
        this.name = name
        this.nullable = nullable
        return this
    }

    abstract fun encode(out: CodedOutputStream, fieldNumber: Int, value: Any)

    abstract fun decode(input: CodedInputStream): T

    // The schematic plugin removes the delegate, these only let the delegated properties type-check.

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = TODO()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?): Unit = TODO()

}
