/*
 * Gives a companion class a final, read-only schematicSchema property whose value is a new schema
 * object built from the companion instance and a vararg of schema fields. build() takes one of
 * three paths: add a new property, turn an inherited fake override into a real property with its
 * own backing field and getter, or keep a declared one. Afterwards it stores the getter symbol on
 * companionTransform. On the first two paths the vararg is created empty and handed to
 * companionTransform, so schema fields can be appended after build() has run.
 */
package hu.obmetix.z2.schematic.kotlin.ir.companion

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import hu.obmetix.z2.schematic.kotlin.ir.util.IrBuilder
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.descriptors.DescriptorVisibilities
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.ir.UNDEFINED_OFFSET
import org.jetbrains.kotlin.ir.builders.irBlockBody
import org.jetbrains.kotlin.ir.builders.irReturn
import org.jetbrains.kotlin.ir.builders.declarations.buildField
import org.jetbrains.kotlin.ir.declarations.IrDeclarationOrigin
import org.jetbrains.kotlin.ir.declarations.IrField
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrConstructorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetFieldImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrVarargImpl
import org.jetbrains.kotlin.ir.types.defaultType
import org.jetbrains.kotlin.ir.types.typeWith
import org.jetbrains.kotlin.ir.util.SYNTHETIC_OFFSET
import org.jetbrains.kotlin.ir.util.primaryConstructor
import org.jetbrains.kotlin.ir.util.properties
import org.jetbrains.kotlin.name.Name

class SchematicSchemaProperty(

    override val pluginContext: SchematicPluginContext,

    val companionTransform: CompanionTransform

) : IrBuilder {

    val companionClass = companionTransform.companionClass

    /**
     * Set by every branch of build(); reading it before build() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var property: IrProperty

    ///////////////////////////////////////////////////////////////////////////
    // build /////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    fun build() {
        // Matches on the name alone, so any property called schematicSchema is taken, whatever its
        // type or origin; the first match wins.
        val existing = companionClass.properties.firstOrNull { it.name.identifier == "schematicSchema" }

        when {
            existing == null -> {
                add()
            }

            // An inherited member with no declaration in this class has no body, so it has to be
            // materialized here.
            existing.isFakeOverride -> {
                transformFake(existing)
            }

            else -> {
                // A property already declared in the class is kept as written, and no initializer
                // or vararg is built for it.
                property = existing
            }
        }

        // Fails the build if the chosen property has no getter.
        companionTransform.companionSchematicSchemaGetter = checkNotNull(property.getter?.symbol)
    }

    fun add() {
        val name = Name.identifier("schematicSchema")

        property =
            addIrProperty(
                companionClass,
                name,
                pluginContext.schemaClass.defaultType,
                inIsVar = false,
                buildSchemaInitializer(),
                listOf(pluginContext.schematicCompanionSchematicSchema)
            )

        // FINAL keeps subclasses of the companion from overriding the generated schema.
        property.modality = Modality.FINAL

    }

    fun transformFake(declaration: IrProperty) {
        property = declaration

        // Only a val fits the single initialized field and getter-only body built below, so a var
        // stops compilation.
        if (property.isVar) error("schematicSchema must be immutable")

        // Clearing the fake-override flag and marking the property DEFINED makes later phases
        // treat it as a real member with code of its own.
        property.isFakeOverride = false
        property.origin = IrDeclarationOrigin.DEFINED

        val field = irFactory.buildField {
            name = Name.identifier("schematicSchema")
            type = pluginContext.schemaClass.defaultType
            origin = IrDeclarationOrigin.PROPERTY_BACKING_FIELD
            visibility = DescriptorVisibilities.PRIVATE
        }

        field.parent = companionClass
        // The initializer constructs the schema once, when the field is initialized.
        field.initializer = irFactory.createExpressionBody(
            SYNTHETIC_OFFSET,
            SYNTHETIC_OFFSET,
            buildSchemaInitializer()
        )
        // Links the field back to its property so the two stay connected.
        field.correspondingPropertySymbol = property.symbol

        property.backingField = field

        transformFakeGetter(property.getter !! , field)
    }

    fun transformFakeGetter(declaration: IrFunction, field: IrField) {
        // Only a simple function can take the body built below; anything else fails the check.
        check(declaration is IrSimpleFunction)

        declaration.origin = IrDeclarationOrigin.GENERATED_SETTER_GETTER
        declaration.isFakeOverride = false

        val declarationBuilder = DeclarationIrBuilder(irContext, declaration.symbol)

        // The getter returns the backing field read through its dispatch receiver, the companion
        // instance.
        declaration.body = declarationBuilder.irBlockBody {
            +irReturn(
                IrGetFieldImpl(
                    UNDEFINED_OFFSET,
                    UNDEFINED_OFFSET,
                    field.symbol,
                    field.type,
                    IrGetValueImpl(
                        UNDEFINED_OFFSET,
                        UNDEFINED_OFFSET,
                        declaration.dispatchReceiverParameter !!.type,
                        declaration.dispatchReceiverParameter !!.symbol
                    )
                )
            )
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // initializer ///////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    fun buildSchemaInitializer(): IrExpression {
        // The counts mean no class or constructor type arguments and two value arguments; a schema
        // class without a primary constructor throws here.
        return IrConstructorCallImpl(
            SYNTHETIC_OFFSET,
            SYNTHETIC_OFFSET,
            pluginContext.schemaClass.defaultType,
            pluginContext.schemaClass.owner.primaryConstructor !!.symbol,
            0, 0, 2
        ).also {
            // Passes the companion object itself as the first constructor argument.
            it.putValueArgument(0, irGetObject(companionClass.symbol)) // companion instance
            it.putValueArgument(1, buildFragmentVarArg()) // fragments
        }
    }

    fun buildFragmentVarArg(): IrExpression {
        // Typed as an array of schemaFieldType, so only schema field elements can be added later.
        return IrVarargImpl(
            SYNTHETIC_OFFSET,
            SYNTHETIC_OFFSET,
            irBuiltIns.arrayClass.typeWith(pluginContext.schemaFieldType),
            pluginContext.schemaFieldType
            // starts empty, kept in companionTransform.schemaFieldsArg so the elements can be added later
        ).also {
            // Each call overwrites the stored vararg, so it always points to the one in the most
            // recently built initializer.
            companionTransform.schemaFieldsArg = it
        }
    }

}
