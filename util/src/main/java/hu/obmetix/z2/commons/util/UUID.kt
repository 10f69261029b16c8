/*
 * Wraps a java.util.UUID parsed from text; malformed text throws, and the type argument plays no
 * part in equality.
 */
package hu.obmetix.z2.commons.util

class UUID<T>(value: String) {
    private val uuid = java.util.UUID.fromString(value)

    override fun toString() = uuid.toString()

    override fun equals(other: Any?) = other is UUID<*> && other.uuid == uuid

    override fun hashCode() = uuid.hashCode()
}
