/*
 * Checks that UUIDStringSerializer writes a UUID as a JSON string and reads it back equal.
 */
package hu.obmetix.z2.commons.util

import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails

class UUIDStringSerializerTest {
    @Test
    fun stringForm() {
        val text = "123e4567-e89b-12d3-a456-426614174000"
        val json = Json.encodeToString(UUIDStringSerializer, UUID(text))
        assertEquals("\"$text\"", json)
        assertEquals(UUID<Any>(text), Json.decodeFromString(UUIDStringSerializer, json))
        // Malformed text must make decoding fail rather than yield a value.
        assertFails { Json.decodeFromString(UUIDStringSerializer, "\"not-a-uuid\"") }
    }
}
