/*
 * Covers a stretch of whole dates with its own times on the first and last date. appliesOn and the
 * start and end methods reduce the given day to its midnight and compare it with the stored dates,
 * so those must be exact local midnights. Summary and detail write both ends as date plus time.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A period that happens once: from a time on a start date to a time on an end date. Dates are
 * local midnights in epoch milliseconds, times are milliseconds from midnight; the server writes
 * both ends as "yyyy-MM-dd HH:mm:ss".
 */
public class TimeSlotPartF extends TimeSlotPart {

    public long durationStart;
    public long durationEnd;
    public long dateStart;
    public long dateEnd;

    public TimeSlotPartF(String name, String description, long durationStart, long durationEnd, long dateStart,
                         long dateEnd) {
        super(name, description);
        this.durationStart = durationStart;
        this.durationEnd = durationEnd;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
    }

    public long getDurationStart() {
        return durationStart;
    }

    public long getDurationEnd() {
        return durationEnd;
    }

    public long getDateStart() {
        return dateStart;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    /**
     * Gives the epoch milliseconds of the day's midnight in the Calendar's own zone.
     */
    private static long midnight(Calendar day) {
        // Works on a clone so the caller's Calendar keeps its time of day.
        Calendar copy = (Calendar) day.clone();
        copy.set(Calendar.HOUR_OF_DAY, 0);
        copy.set(Calendar.MINUTE, 0);
        copy.set(Calendar.SECOND, 0);
        copy.set(Calendar.MILLISECOND, 0);
        return copy.getTimeInMillis();
    }

    @Override
    public boolean appliesOn(Calendar day) {
        long date = midnight(day);
        // Both ends inclusive: equal dateStart and dateEnd make a one-day period.
        return date >= dateStart && date <= dateEnd;
    }

    /**
     * Days after the first start at midnight.
     */
    @Override
    public long getStartTimeOn(Calendar day) {
        // In a three-day period the first day starts at durationStart, the other two at 0.
        return midnight(day) == dateStart ? durationStart : 0;
    }

    /**
     * Days before the last run to the end of the day.
     */
    @Override
    public long getEndTimeOn(Calendar day) {
        // In the same period the first two days end at 23:59 and the last at durationEnd; a
        // one-day period runs durationStart to durationEnd.
        return midnight(day) == dateEnd ? durationEnd : AppSettings.getMillisFromHoursMinutes(23, 59);
    }

    private static String formatDate(long date) {
        // A new formatter per call, so no SimpleDateFormat is shared between threads; it uses the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(date));
    }

    @Override
    public String getSummary() {
        return formatDate(dateStart) + " " + formatTime(durationStart) + " - " + formatDate(dateEnd) + " "
                + formatTime(durationEnd);
    }

    @Override
    protected void putRule(JSONObject detail) throws JSONException {
        // The base putRule is abstract, so "time", "week", "month" and "day" stay empty; ":00"
        // adds seconds to reach the "yyyy-MM-dd HH:mm:ss" form.
        detail.put("once_start", formatDate(dateStart) + " " + formatTime(durationStart) + ":00");
        detail.put("once_end", formatDate(dateEnd) + " " + formatTime(durationEnd) + ":00");
    }
}
