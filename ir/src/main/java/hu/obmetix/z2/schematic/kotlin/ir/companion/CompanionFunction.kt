/*
 * Generates one SchematicCompanion member inside a schematic class's companion; subclasses supply
 * only the returned expression. build first decides among three cases. It adds a new override when
 * the companion has none, promotes an inherited fake override to a real declaration, or leaves a
 * hand-written function alone. A generated or promoted function then gets a body that reads
 * schematicSchema through the companion's own receiver and returns what body makes from it.
 */
package hu.obmetix.z2.schematic.kotlin.ir.companion

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import hu.obmetix.z2.schematic.kotlin.ir.util.IrBuilder
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.ir.builders.declarations.addFunction
import org.jetbrains.kotlin.ir.builders.declarations.addValueParameter
import org.jetbrains.kotlin.ir.builders.irBlockBody
import org.jetbrains.kotlin.ir.builders.irReturn
import org.jetbrains.kotlin.ir.declarations.IrDeclarationOrigin
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.util.functions
import org.jetbrains.kotlin.ir.util.isTypeParameter

/**
 * A function of SchematicCompanion, built in the companion as SchematicSchemaProperty builds the property.
 */
abstract class CompanionFunction(
    override val pluginContext: SchematicPluginContext,
    val companionTransform: CompanionTransform,
    val name: String
) : IrBuilder {

    val companionClass = companionTransform.companionClass

    val classType = companionTransform.transformedClass.defaultType

    fun build() {
        val existing = companionClass.functions.firstOrNull { it.name.identifier == name }

        val function = when {
            existing == null -> add()
            existing.isFakeOverride -> existing.apply {
                isFakeOverride = false
                origin = IrDeclarationOrigin.DEFINED
            }
            else -> return
        }

        function.body = DeclarationIrBuilder(irContext, function.symbol).irBlockBody {
            val schema = irCall(
                companionTransform.companionSchematicSchemaGetter as IrSimpleFunctionSymbol,
                dispatchReceiver = irGet(function.dispatchReceiverParameter!!)
            )
            +irReturn(body(function, schema))
        }
    }

    fun add(): IrSimpleFunction {
        // The same-named declaration in SchematicCompanion becomes the overridden member, and its
        // parameter list is copied.
        val overridden = pluginContext.schematicCompanionClass.owner.functions.first { it.name.identifier == name }

        return companionClass.addFunction(name, schematicType(overridden.returnType)).apply {
            overriddenSymbols = listOf(overridden.symbol)
            overridden.valueParameters.forEach { addValueParameter(it.name, schematicType(it.type)) }
        }
    }

    /**
     * Only a bare type parameter is replaced. For Book, newInstance(): ST becomes newInstance():
     * Book and protoEncode(value: ST) takes a Book, while ByteArray stays as declared.
     */
    fun schematicType(type: IrType) = if (type.isTypeParameter()) classType else type

    abstract fun body(function: IrSimpleFunction, schema: IrExpression): IrExpression

}
