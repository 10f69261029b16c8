/*
 * Returns the call untouched at the first check that fails. The checks are that the first argument
 * is a lambda, that its block body ends in a return, that the returned value is a property getter
 * call, and that its dispatch receiver is typed as a Schematic. When all hold, a
 * SchematicAccessContext is built from that receiver and the property name and placed into the
 * call itself. For access({ book.title }) this gives SchematicAccessContext(book, "title").
 */
package hu.obmetix.z2.schematic.kotlin.ir.access

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import hu.obmetix.z2.schematic.kotlin.ir.util.IrBuilder
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.IrReturn
import org.jetbrains.kotlin.ir.expressions.impl.IrConstructorCallImpl
import org.jetbrains.kotlin.ir.types.defaultType
import org.jetbrains.kotlin.ir.types.isSubtypeOfClass
import org.jetbrains.kotlin.ir.util.constructors
import org.jetbrains.kotlin.ir.util.deepCopyWithSymbols

/**
 * Sets `context` from the schematic property that the lambda in the first argument ends by reading.
 */
class SchematicAccessCallTransform(
    override val pluginContext: SchematicPluginContext,
    val call: IrCall
) : IrBuilder {

    fun transform(): IrCall {
        val lambda = call.getValueArgument(0) as? IrFunctionExpression ?: return call
        val last = (lambda.function.body as? IrBlockBody)?.statements?.lastOrNull() as? IrReturn ?: return call
        val getter = last.value as? IrCall ?: return call
        val property = getter.symbol.owner.correspondingPropertySymbol ?: return call
        val schematic = getter.dispatchReceiver ?: return call
        if (!schematic.type.isSubtypeOfClass(pluginContext.schematicClass)) return call

        val contextClass = pluginContext.schematicAccessContextClass
        val context = IrConstructorCallImpl.fromSymbolOwner(contextClass.defaultType, contextClass.constructors.first()).apply {
            // The receiver expression also stays inside the lambda, so a copy is used rather than
            // one IR node under two parents.
            putValueArgument(0, schematic.deepCopyWithSymbols())
            putValueArgument(1, irConst(property.owner.name.identifier))
        }

        // Fails with NoSuchElementException if the called function has no parameter named context.
        call.putValueArgument(call.symbol.owner.valueParameters.first { it.name.identifier == "context" }.index, context)
        return call
    }

}
