/*
 * Sorts called functions by whether they carry the annotation class passed in, which the plugin
 * context sets to SchematicAccessFunction; the map only grows and lives as long as the cache.
 */
package hu.obmetix.z2.schematic.kotlin.ir.util

import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.symbols.IrClassSymbol
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.util.hasAnnotation

enum class SchematicFunctionType {
    SchematicAccess,
    Other
}

/**
 * The type of each called function, worked out once per function.
 */
class FunCache(
    val accessAnnotation: IrClassSymbol
) {

    private val types = mutableMapOf<IrSimpleFunctionSymbol, SchematicFunctionType>()

    fun get(call: IrCall) = types.getOrPut(call.symbol) {
        if (call.symbol.owner.hasAnnotation(accessAnnotation)) SchematicFunctionType.SchematicAccess else SchematicFunctionType.Other
    }

}
