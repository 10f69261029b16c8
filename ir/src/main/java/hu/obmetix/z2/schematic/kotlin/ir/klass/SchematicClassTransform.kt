/*
 * Rewrites one Schematic subclass, setting up its companion first because each delegated property
 * draws on it. For each delegated property, in declaration order, it builds a schema field,
 * appends it to the companion's schema vararg and hands the property to SchematicPropertyTransform
 * with a field index. Declaration order therefore fixes wire positions: in Book, title is field 1
 * and note field 2.
 */
package hu.obmetix.z2.schematic.kotlin.ir.klass

import hu.obmetix.z2.schematic.kotlin.ir.SchematicPluginContext
import hu.obmetix.z2.schematic.kotlin.ir.companion.CompanionTransform
import hu.obmetix.z2.schematic.kotlin.ir.util.IrBuilder
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.util.functions
import org.jetbrains.kotlin.ir.util.properties
import org.jetbrains.kotlin.ir.visitors.acceptVoid

class SchematicClassTransform(
    override val pluginContext: SchematicPluginContext,
    val transformedClass: IrClass
) : IrBuilder {

    /**
     * Both lookups run when the transform is created, and first throws NoSuchElementException if
     * either member is missing.
     */
    val schematicValuesGetter = transformedClass.properties.first { it.name.identifier == "schematicValues" }.getter!!.symbol

    val schematicChange = transformedClass.functions.first { it.name.identifier == "schematicChange" }.symbol

    fun transform() {
        val companionTransform = CompanionTransform(pluginContext, this)
        companionTransform.addOrGetCompanionClass()

        transformedClass.properties.filter { it.isDelegated }.forEach { property ->
            val fieldVisitor = SchematicFieldVisitor(pluginContext, property)
            property.backingField?.initializer?.acceptVoid(fieldVisitor)

            // there is no vararg when the schema is written by hand
            companionTransform.schemaFieldsArg?.elements?.add(fieldVisitor.schemaField)

            // Post-increment passes the current index and leaves the next one for the following
            // property.
            property.transform(SchematicPropertyTransform(pluginContext, this, fieldVisitor, companionTransform.fieldIndex++), null)
        }
    }

}
