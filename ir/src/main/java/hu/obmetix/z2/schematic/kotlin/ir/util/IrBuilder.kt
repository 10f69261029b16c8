/*
 * Gives every transform a shared set of helpers for building IR from the plugin context.
 * Implementers supply only pluginContext; the compiler context, factory and built-ins are all read
 * through it. The expression helpers all use UNDEFINED_OFFSET, so generated nodes carry no source
 * position. The declaration helpers add a property with backing field and getter, or a companion
 * object, to a class.
 */
package hu.obmetix.z2.schematic.kotlin.ir.util

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.ir.IrBuiltIns
import org.jetbrains.kotlin.ir.UNDEFINED_OFFSET
import org.jetbrains.kotlin.ir.builders.declarations.addBackingField
import org.jetbrains.kotlin.ir.builders.declarations.addDefaultGetter
import org.jetbrains.kotlin.ir.builders.declarations.addProperty
import org.jetbrains.kotlin.ir.builders.declarations.buildClass
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrFactory
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.declarations.IrValueDeclaration
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrTypeOperator
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetObjectValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrTypeOperatorCallImpl
import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.symbols.IrPropertySymbol
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.types.defaultType
import org.jetbrains.kotlin.ir.util.SYNTHETIC_OFFSET
import org.jetbrains.kotlin.ir.util.addChild
import org.jetbrains.kotlin.ir.util.addSimpleDelegatingConstructor
import org.jetbrains.kotlin.ir.util.companionObject
import org.jetbrains.kotlin.ir.util.createParameterDeclarations
import org.jetbrains.kotlin.ir.util.primaryConstructor
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.name.SpecialNames

interface IrBuilder {

    val pluginContext: SchematicPluginContext

    val irContext: IrPluginContext
        get() = pluginContext.irContext

    val irFactory: IrFactory
        get() = irContext.irFactory

    val irBuiltIns: IrBuiltIns
        get() = irContext.irBuiltIns

    /**
     * Reads the single instance of an object class, typed as that class.
     */
    fun irGetObject(symbol: IrClassSymbol) =
        IrGetObjectValueImpl(UNDEFINED_OFFSET, UNDEFINED_OFFSET, symbol.defaultType, symbol)

    /**
     * The read is typed with the declaration's own type, so reading a parameter yields that
     * parameter's type.
     */
    fun irGet(value: IrValueDeclaration) =
        IrGetValueImpl(UNDEFINED_OFFSET, UNDEFINED_OFFSET, value.type, value.symbol)

    fun irConst(value: String) = IrConstImpl.string(UNDEFINED_OFFSET, UNDEFINED_OFFSET, irBuiltIns.stringType, value)

    fun irConst(value: Int) = IrConstImpl.int(UNDEFINED_OFFSET, UNDEFINED_OFFSET, irBuiltIns.intType, value)

    fun irConst(value: Boolean) = IrConstImpl.boolean(UNDEFINED_OFFSET, UNDEFINED_OFFSET, irBuiltIns.booleanType, value)

    /**
     * Arguments fill value parameters from index 0 in the order given, so irCall(schemaEncode,
     * schema, value) builds schema.encode(value). Passing no dispatch receiver leaves it null.
     */
    fun irCall(symbol: IrSimpleFunctionSymbol, dispatchReceiver: IrExpression? = null, vararg args: IrExpression): IrCall =
        IrCallImpl.fromSymbolOwner(UNDEFINED_OFFSET, UNDEFINED_OFFSET, symbol).also { call ->
            call.dispatchReceiver = dispatchReceiver
            args.forEachIndexed { index, arg -> call.putValueArgument(index, arg) }
        }

    /**
     * Retypes expression as type, as needed where Schema returns Schematic<*> but the function
     * must return the class type.
     */
    fun irImplicitAs(type: IrType, expression: IrExpression) =
        IrTypeOperatorCallImpl(UNDEFINED_OFFSET, UNDEFINED_OFFSET, type, IrTypeOperator.IMPLICIT_CAST, type, expression)

    /**
     * Builds a property whose backing field has type inType and is initialized with inInitializer,
     * and gives it a default getter. The property is marked as overriding inOverridden. Its getter
     * overrides the getters of those properties, and any overridden property without a getter is
     * skipped.
     */
    fun addIrProperty(
        inClass: IrClass,
        inName: Name,
        inType: IrType,
        inIsVar: Boolean,
        inInitializer: IrExpression,
        inOverridden: List<IrPropertySymbol>
    ): IrProperty =
        inClass.addProperty {
            name = inName
            isVar = inIsVar
        }.apply {
            overriddenSymbols = inOverridden
            addBackingField { type = inType }.initializer =
                irFactory.createExpressionBody(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, inInitializer)
            addDefaultGetter(inClass, irBuiltIns)
            getter!!.overriddenSymbols = inOverridden.mapNotNull { it.owner.getter?.symbol }
        }

    /**
     * Returns the existing companion when the class has one. Otherwise it creates an object named
     * Companion that extends Any. The new object gets a primary constructor delegating to Any's
     * and is added to the class.
     */
    fun IrClass.addCompanionIfMissing(): IrClass =
        companionObject() ?: irFactory.buildClass {
            name = SpecialNames.DEFAULT_NAME_FOR_COMPANION_OBJECT
            kind = ClassKind.OBJECT
            isCompanion = true
        }.also { companion ->
            addChild(companion)
            companion.createParameterDeclarations()
            companion.superTypes = listOf(irBuiltIns.anyType)
            companion.addSimpleDelegatingConstructor(irBuiltIns.anyClass.owner.primaryConstructor!!, irBuiltIns, isPrimary = true)
        }

}
