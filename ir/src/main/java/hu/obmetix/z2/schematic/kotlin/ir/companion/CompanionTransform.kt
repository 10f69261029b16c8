/*
 * Ensures the transformed class has a companion that implements SchematicCompanion of that class,
 * then adds schema, instance-creation, proto encode and decode members to it. Each builder
 * receives this instance, which holds the companion and the mutable state they share.
 */
package hu.obmetix.z2.schematic.kotlin.ir.companion

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import hu.obmetix.z2.schematic.kotlin.ir.klass.SchematicClassTransform
import hu.obmetix.z2.schematic.kotlin.ir.util.IrBuilder
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.expressions.impl.IrVarargImpl
import org.jetbrains.kotlin.ir.symbols.IrFunctionSymbol
import org.jetbrains.kotlin.ir.types.classFqName
import org.jetbrains.kotlin.ir.types.typeWith
import org.jetbrains.kotlin.ir.util.defaultType

class CompanionTransform(
    override val pluginContext: SchematicPluginContext,
    val classTransform: SchematicClassTransform
) : IrBuilder {

    fun addOrGetCompanionClass() {
        // Must run before the builders below, because companionClass is lateinit and they receive
        // this instance.
        companionClass = transformedClass.addCompanionIfMissing()
        // add SchematicCompanion<T> as a supertype when the companion does not implement it yet
        companionClass.superTypes.firstOrNull { it.classFqName?.shortName()?.identifier == "SchematicCompanion" } ?: run {
            companionClass.superTypes += pluginContext.schematicCompanionClass.typeWith(transformedClass.defaultType)
        }

        SchematicSchemaProperty(pluginContext, this).build()

        NewInstance(pluginContext, this).build()

        ProtoEncode(pluginContext, this).build()

        ProtoDecode(pluginContext, this).build()
    }

    val transformedClass: IrClass
        get() = classTransform.transformedClass

    lateinit var companionClass : IrClass

    /**
     * Nothing in this class assigns it, so reading it before some other code sets it throws.
     */
    lateinit var companionSchematicSchemaGetter : IrFunctionSymbol

    var schemaFieldsArg: IrVarargImpl? = null

    /**
     * Starts at zero, and this class never changes it.
     */
    var fieldIndex = 0

}
