/*
 * Tallies hits per code location in one shared map and renders them as "key count" lines.
 */
package hu.obmetix.z2.counter.runtime

object Counters {
    private val map = mutableMapOf<String, Long>()

    fun getCounters() = map

    fun increment(fileName: String, functionName: String, line: Int, offset: Int) {
        val key = "$fileName:$functionName:$line:$offset"
        // A missing key counts from zero, so the first hit stores 1.
        map[key] = (map[key] ?: 0L) + 1
    }

    override fun toString(): String {
        return map.map { "${it.key} ${it.value}" }.joinToString("\n")
    }
}
