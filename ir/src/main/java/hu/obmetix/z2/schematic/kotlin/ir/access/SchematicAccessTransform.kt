/*
 * Replaces each call that the plugin's function cache marks as SchematicAccess with the expression
 * that SchematicAccessCallTransform builds; other calls go through the default transformer.
 */
package hu.obmetix.z2.schematic.kotlin.ir.access

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import hu.obmetix.z2.schematic.kotlin.ir.util.IrBuilder
import hu.obmetix.z2.schematic.kotlin.ir.util.SchematicFunctionType
import org.jetbrains.kotlin.backend.common.IrElementTransformerVoidWithContext
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrExpression

class SchematicAccessTransform(
    override val pluginContext: SchematicPluginContext
) : IrElementTransformerVoidWithContext(), IrBuilder {

    override fun visitCall(expression: IrCall): IrExpression {
        if (pluginContext.funCache.get(expression) != SchematicFunctionType.SchematicAccess) {
            return super.visitCall(expression)
        }

        // The matched call is not passed to super, so this transformer does not visit its
        // arguments.
        return SchematicAccessCallTransform(pluginContext, expression).transform()
    }

}
