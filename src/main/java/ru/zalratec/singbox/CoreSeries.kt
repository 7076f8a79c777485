/*
 * Checks whether a library version and the running core version share the same major.minor series,
 * ignoring the patch and any text after it.
 */
package ru.zalratec.singbox

object CoreSeries {
    /**
     * Anchored at the start with an optional "v"; "1.10.3-beta" and "v1.10" both give major 1,
     * minor 10.
     */
    private val SERIES = """^v?(\d+)\.(\d+)(\.\d+)?""".toRegex()

    /** Major and minor of a version string; `null` when it is not recognized. */
    private fun of(version: String): Pair<Int, Int>? {
        val match = SERIES.find(version) ?: return null
        // A digit run too long for an Int makes the version unrecognized.
        val major = match.groupValues[1].toIntOrNull() ?: return null
        val minor = match.groupValues[2].toIntOrNull() ?: return null
        return Pair(major, minor)
    }

    /** Whether both versions share major and minor; `false` when either is not recognized. */
    fun isBuiltForCore(libVersion: String?, running: String): Boolean {
        val built = libVersion?.let(::of) ?: return false
        val current = of(running) ?: return false
        // "v1.11.0" and "1.11.4" match; "1.10.0" and "1.11.0" do not.
        return built == current
    }
}
