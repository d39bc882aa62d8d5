/*
 * A new DateFormat is built on every call, so each call picks up the current locale and time zone,
 * and no formatter is shared between threads.
 */
package unnamed

import java.text.DateFormat
import java.util.Date

/**
 * How a meeting's start and end are shown: the medium date and short time of the device's locale;
 * an unset time shows as "".
 */
object MeetingTimeFormatter {
    fun format(date: Date?): String =
        if (date == null) "" else DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
}
