/*
 * Resolves the runtime classes, functions and properties that the transforms build calls against.
 * Every lookup runs in a property initializer when the context is constructed, so nothing is
 * resolved lazily. A missing runtime class fails at once with an IllegalStateException naming it.
 * A missing member fails with NoSuchElementException.
 */
package hu.obmetix.z2.schematic.kotlin.ir

import hu.obmetix.z2.schematic.kotlin.ir.util.FunCache
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.types.starProjectedType
import org.jetbrains.kotlin.ir.util.functions
import org.jetbrains.kotlin.ir.util.properties
import org.jetbrains.kotlin.name.ClassId

class SchematicPluginContext(
    val irContext: IrPluginContext
) {

    val funCache = FunCache(referenceClass("SchematicAccessFunction"))

    val schematicClass = referenceClass("Schematic")

    val schematicCompanionClass = referenceClass("SchematicCompanion")

    val schematicCompanionSchematicSchema =
        schematicCompanionClass.owner.properties.first { it.name.identifier == "schematicSchema" }.symbol

    val schematicAccessContextClass = referenceClass("SchematicAccessContext")

    val schemaClass = referenceClass("schema/Schema")

    val schemaInitValues = function(schemaClass, "initValues")

    val schemaEncode = function(schemaClass, "encode")

    val schemaDecode = function(schemaClass, "decode")

    val schemaFieldClass = referenceClass("schema/SchemaField")

    val schemaFieldType = schemaFieldClass.starProjectedType

    val schemaFieldDefine = function(schemaFieldClass, "define")

    val mutableMapGet = function(irContext.irBuiltIns.mutableMapClass, "get")

    /**
     * The name is a path below the runtime package in ClassId form, so "schema/Schema" resolves to
     * hu.obmetix.z2.schematic.schema.Schema.
     */
    fun referenceClass(name: String) =
        checkNotNull(irContext.referenceClass(ClassId.fromString("hu/obmetix/z2/schematic/$name"))) { "missing class: $name" }

    /**
     * Takes the first function with that name, so among overloads the result is whichever one the
     * class symbol lists first.
     */
    fun function(classSymbol: IrClassSymbol, name: String) =
        classSymbol.functions.first { it.owner.name.identifier == name }

}
