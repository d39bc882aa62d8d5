package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dates stored as text (the call history): local time in a form that sorts as it reads.
 */
object DateFormatter {
    private const val PATTERN = "yyyy-MM-dd HH:mm:ss"

    fun format(millis: Long): String = SimpleDateFormat(PATTERN, Locale.US).format(Date(millis))
}
