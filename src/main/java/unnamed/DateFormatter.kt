/*
 * Formats dates in two ways: a fixed, sortable text pattern for stored values, and the device's
 * locale forms for dates and times that are shown.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dates stored as text (the call history): local time in a form that sorts as it reads.
 */
object DateFormatter {
    private const val PATTERN = "yyyy-MM-dd HH:mm:ss"

    /**
     * A new SimpleDateFormat is made on each call, since one instance must not be shared across
     * threads; Locale.US keeps the digits ASCII whatever the device language.
     */
    fun format(millis: Long): String = SimpleDateFormat(PATTERN, Locale.US).format(Date(millis))

    /** The day of [date] in the device's medium date form; "" for none. */
    @JvmStatic
    fun formatDate(date: Date?): String =
        date?.let { java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(it) } ?: ""

    /** The time of day of [date] in the device's short time form; "" for none. */
    @JvmStatic
    fun formatTime(date: Date?): String =
        date?.let { java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(it) } ?: ""
}
