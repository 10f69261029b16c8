/*
 * Generates protoDecode, which passes the byte array parameter to Schema.decode and casts the
 * returned Schematic<*> to the class type.
 */
package hu.obmetix.z2.schematic.kotlin.ir.companion

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrExpression

class ProtoDecode(
    pluginContext: SchematicPluginContext,
    companionTransform: CompanionTransform
) : CompanionFunction(pluginContext, companionTransform, "protoDecode") {

    override fun body(function: IrSimpleFunction, schema: IrExpression) =
        irImplicitAs(classType, irCall(pluginContext.schemaDecode, schema, irGet(function.valueParameters[0])))

}
