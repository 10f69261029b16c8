/*
 * Generates newInstance, which calls the class's primary constructor with no arguments and lets
 * the schema fill in initial values; a class without a primary constructor fails the !! during
 * compilation.
 */
package hu.obmetix.z2.schematic.kotlin.ir.companion

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrConstructorCallImpl
import org.jetbrains.kotlin.ir.util.primaryConstructor

class NewInstance(
    pluginContext: SchematicPluginContext,
    companionTransform: CompanionTransform
) : CompanionFunction(pluginContext, companionTransform, "newInstance") {

    override fun body(function: IrSimpleFunction, schema: IrExpression): IrExpression {
        val constructor = companionTransform.transformedClass.primaryConstructor!!.symbol
        val instance = IrConstructorCallImpl.fromSymbolOwner(classType, constructor)
        // initValues returns Schematic<*>, so the cast gives the declared type; for Book the
        // result has title "untitled" and note null.
        return irImplicitAs(classType, irCall(pluginContext.schemaInitValues, schema, instance))
    }

}
