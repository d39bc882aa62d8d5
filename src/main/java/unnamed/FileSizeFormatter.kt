/*
 * Divides by the unit until the value drops below it, and names the step by a prefix letter.
 */
package unnamed

import java.util.Locale

/**
 * File sizes as people read them: "512 B", "1.5 KB", "2.0 MB".
 */
object FileSizeFormatter {
    /** [si]: steps of 1000 (kB, MB) instead of 1024 (KB, MB). */
    @JvmStatic
    fun format(bytes: Long, si: Boolean): String {
        val unit = if (si) 1000 else 1024
        if (bytes < unit) return "$bytes B"
        var value = bytes.toDouble()
        var index = -1
        val prefixes = if (si) "kMGTPE" else "KMGTPE"
        // The index is capped at the last prefix, E. For example, 1536 with si true divides once
        // to 1.536 at index 0, giving "1.5 kB".
        while (value >= unit && index < prefixes.length - 1) {
            value /= unit
            index++
        }
        return String.format(Locale.US, "%.1f %sB", value, prefixes[index])
    }
}
