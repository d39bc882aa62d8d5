/*
 * Converts both ways; a null on either side becomes null, so nullable date columns round-trip.
 */
package unnamed

import java.util.Date

/**
 * Room type converter for the message database: dates are stored as milliseconds since the epoch.
 */
class DateConverter {
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    fun dateToTimestamp(date: Date?): Long? = date?.time
}
