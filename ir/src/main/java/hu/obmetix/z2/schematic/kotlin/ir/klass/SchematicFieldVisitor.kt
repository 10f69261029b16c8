/*
 * Turns a delegated property's initializer into a call of define on a copy of the delegate call.
 * The call passes the property name and whether the getter's return type is nullable. For var
 * note: String? by string() it builds string().define("note", true).
 */
package hu.obmetix.z2.schematic.kotlin.ir.klass

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import hu.obmetix.z2.schematic.kotlin.ir.util.IrBuilder
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.types.isNullable
import org.jetbrains.kotlin.ir.util.deepCopyWithSymbols
import org.jetbrains.kotlin.ir.visitors.IrElementVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid

/**
 * Builds the schema field of a delegated property from the delegate call.
 */
class SchematicFieldVisitor(
    override val pluginContext: SchematicPluginContext,
    val property: IrProperty
) : IrElementVisitorVoid, IrBuilder {

    val nullable = property.getter!!.returnType.isNullable()

    lateinit var schemaField: IrExpression

    override fun visitElement(element: IrElement) {
        element.acceptChildrenVoid(this)
    }

    /**
     * Children of a visited call are not walked, so calls nested in its arguments are ignored.
     * When the initializer holds no call, schemaField stays unset and reading it throws
     * UninitializedPropertyAccessException.
     */
    override fun visitCall(expression: IrCall) {
        schemaField = irCall(
            pluginContext.schemaFieldDefine,
            expression.deepCopyWithSymbols(),
            irConst(property.name.identifier),
            irConst(nullable)
        )
    }

}
