/*
 * Hooks the schematic transforms into the Kotlin compiler's IR backend, and supportsK2 declares it
 * usable with the K2 compiler. The registrar adds one generation extension. Its generate runs in
 * two passes over a module, and both passes share a single SchematicPluginContext built at the
 * start. First a visitor walks every class, nested ones included, and rewrites each subtype of
 * Schematic through SchematicClassTransform. Only after all classes are done is the module handed
 * to SchematicAccessTransform.
 */
package hu.obmetix.z2.schematic.kotlin.ir

import hu.obmetix.z2.schematic.kotlin.ir.access.SchematicAccessTransform
import hu.obmetix.z2.schematic.kotlin.ir.klass.SchematicClassTransform
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment
import org.jetbrains.kotlin.ir.types.isSubtypeOfClass
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.visitors.IrElementVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptChildrenVoid
import org.jetbrains.kotlin.ir.visitors.acceptVoid

@OptIn(ExperimentalCompilerApi::class)
class SchematicCompilerPluginRegistrar : CompilerPluginRegistrar() {

    override val supportsK2 = true

    override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
        IrGenerationExtension.registerExtension(SchematicGenerationExtension())
    }

}

class SchematicGenerationExtension : IrGenerationExtension {

    override fun generate(moduleFragment: IrModuleFragment, pluginContext: IrPluginContext) {
        // Each generate call builds its own context, so class lookups and FunCache entries are not
        // shared between modules.
        val schematicContext = SchematicPluginContext(pluginContext)

        moduleFragment.acceptVoid(object : IrElementVisitorVoid {
            override fun visitElement(element: IrElement) {
                element.acceptChildrenVoid(this)
            }

            override fun visitClass(declaration: IrClass) {
                if (declaration.defaultType.isSubtypeOfClass(schematicContext.schematicClass)) {
                    SchematicClassTransform(schematicContext, declaration).transform()
                }
                // Recursing after the transform means classes nested inside this one are checked
                // as well, since visitElement reaches them through the children.
                super.visitClass(declaration)
            }
        })

        moduleFragment.transform(SchematicAccessTransform(schematicContext), null)
    }

}
