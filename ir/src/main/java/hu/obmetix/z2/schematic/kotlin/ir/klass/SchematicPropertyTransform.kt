/*
 * Rewrites one delegated property of a schematic class into a plain property whose accessors read
 * and write the schematic's values map. visitPropertyNew records the property and its getter's
 * return type in the lateinit fields, then drops the delegate and backing field. The traversal
 * started by super.visitPropertyNew hands the accessors to visitFunctionNew, which sends each one
 * by name to transformGetter or transformSetter. Both rebuild the accessor body from those fields,
 * so the property must be visited before its functions.
 */
package hu.obmetix.z2.schematic.kotlin.ir.klass

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import hu.obmetix.z2.schematic.kotlin.ir.util.IrBuilder
import org.jetbrains.kotlin.backend.common.IrElementTransformerVoidWithContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.builders.irBlockBody
import org.jetbrains.kotlin.ir.builders.irReturn
import org.jetbrains.kotlin.ir.declarations.IrDeclarationOrigin
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.types.IrType

/**
 * Change a delegated property to a standard property accessing the schematic's
 * values map.
 */
class SchematicPropertyTransform(
    override val pluginContext: SchematicPluginContext,
    val classTransform: SchematicClassTransform,
    val fieldVisitor: SchematicFieldVisitor,
    val fieldIndex : Int
) : IrElementTransformerVoidWithContext(), IrBuilder {

    lateinit var property: IrProperty

    lateinit var type: IrType

    override fun visitPropertyNew(declaration: IrProperty): IrStatement {

        property = declaration
        // A property without a getter fails here; the getter's return type is later the target of
        // the getter's cast.
        type = property.getter?.returnType ?: error("missing return type")

        // With no delegate and no backing field, the rewritten accessors become the only storage
        // path, through the values map.
        property.isDelegated = false
        property.backingField = null

        return super.visitPropertyNew(property)
    }

    override fun visitFunctionNew(declaration: IrFunction): IrStatement {
        check(declaration is IrSimpleFunction)

        val funName = declaration.name.asString()
        // Accessor names such as <get-foo> and <set-foo> pick the branch; any other function
        // inside the property throws.
        when {
            "get-" in funName -> transformGetter(declaration)
            "set-" in funName -> transformSetter(declaration)
            else -> error("unexpected property function: $funName")
        }

        return declaration
    }

    fun transformGetter(func: IrSimpleFunction) {
        func.origin = IrDeclarationOrigin.GENERATED_SETTER_GETTER

        val builder = DeclarationIrBuilder(irContext, func.symbol)

        func.body = builder.irBlockBody {

            // get the values map
            val schematicValues = irCall(
                classTransform.schematicValuesGetter,
                dispatchReceiver = irGet(func.dispatchReceiverParameter!!)
            )

            // get the value from the map
            val value = irCall(
                pluginContext.mutableMapGet,
                dispatchReceiver = schematicValues,
                args = arrayOf(irConst(property.name.identifier))
            )

            // if the property is not nullable we have to wrap with a not null assertion
            val checkedValue = if (!fieldVisitor.nullable) {
                // For non-nullable fields, a missing or null map entry throws when read instead of
                // reaching the cast.
                irCall(irBuiltIns.checkNotNullSymbol, args = arrayOf(value)).apply {
                    putTypeArgument(0, irBuiltIns.anyType)
                }
            } else {
                // Nullable fields pass a null or missing entry straight through to the cast.
                value
            }

            // cast the value to the property type as the map stores it as an Any
            val castedValue = irImplicitAs(type, checkedValue)

            // return the result
            +irReturn(castedValue)
        }
    }

    fun transformSetter(func: IrSimpleFunction) {
        func.origin = IrDeclarationOrigin.GENERATED_SETTER_GETTER

        val builder = DeclarationIrBuilder(irContext, func.symbol)

        func.body = builder.irBlockBody {

            +irCall(classTransform.schematicChange, dispatchReceiver = irGet(func.dispatchReceiverParameter!!)).apply {
                // Arguments go in schematicChange's parameter order: the property name, this
                // transform's field index, then the value given to the setter.
                putValueArgument(0, irConst(property.name.identifier))
                putValueArgument(1, irConst(fieldIndex))
                putValueArgument(2, irGet(func.valueParameters[0]))
            }
        }
    }
}
