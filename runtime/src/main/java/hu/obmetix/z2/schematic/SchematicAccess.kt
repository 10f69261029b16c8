package hu.obmetix.z2.schematic

/**
 * The schematic plugin sets the `context` parameter of calls to functions with this annotation.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class SchematicAccessFunction

class SchematicAccessContext(val schematic: Schematic<*>, val field: String)
