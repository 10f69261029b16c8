/*
 * Checks counting per file, function and two numbers, one "key count" line each.
 */
package hu.obmetix.z2.counter.runtime

import kotlin.test.Test
import kotlin.test.assertEquals

class CountersTest {
    @Test
    fun counts() {
        // Taken before the increments but compared after, so the returned map must reflect later
        // changes.
        val counters = Counters.getCounters()
        Counters.increment("A.kt", "f", 1, 2)
        Counters.increment("A.kt", "f", 1, 2)
        Counters.increment("B.kt", "g", 3, 4)
        assertEquals(mapOf("A.kt:f:1:2" to 2L, "B.kt:g:3:4" to 1L), counters)
        assertEquals("A.kt:f:1:2 2\nB.kt:g:3:4 1", Counters.toString())
    }
}
