/*
 * Generates protoEncode, which passes the value parameter to Schema.encode; the result is already
 * a ByteArray, so no cast is needed.
 */
package hu.obmetix.z2.schematic.kotlin.ir.companion

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrExpression

class ProtoEncode(
    pluginContext: SchematicPluginContext,
    companionTransform: CompanionTransform
) : CompanionFunction(pluginContext, companionTransform, "protoEncode") {

    override fun body(function: IrSimpleFunction, schema: IrExpression) =
        irCall(pluginContext.schemaEncode, schema, irGet(function.valueParameters[0]))

}
