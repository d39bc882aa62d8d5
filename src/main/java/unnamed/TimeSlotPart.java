/*
 * Gives every period rule one shape: subclasses decide whether a day is covered, where the period
 * starts and ends that day, its summary and the detail keys it fills. toDetailJson writes all
 * eight keys as empty strings and then calls the subclass's putRule, so a rule overwrites only its
 * own keys. The static helpers format milliseconds from midnight, name 0-6 weekdays and 1-12
 * months in the default locale, and test ranges that may wrap, for the day and month rules.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One period of a time slot: a named rule saying on which days, and between which times of day,
 * the slot is in effect. Times of day are milliseconds from midnight. The server sends and takes a
 * period as a slot detail: {"detail_name", "detail_desc", "time": "HH:mm-HH:mm", "week", "month",
 * "day", "once_start", "once_end"}, with the keys a rule does not use left empty.
 */
public abstract class TimeSlotPart {

    /**
     * Public and nullable; both JSON methods send a null name or description as an empty string.
     */
    public String name;
    public String description;

    protected TimeSlotPart(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * True when the period is in effect at some time of the given day.
     */
    public abstract boolean appliesOn(Calendar day);

    /**
     * Start of the period on a day it applies on, in milliseconds from midnight.
     */
    public abstract long getStartTimeOn(Calendar day);

    /**
     * End of the period on a day it applies on, in milliseconds from midnight.
     */
    public abstract long getEndTimeOn(Calendar day);

    /**
     * The rule in words, e.g. "Mon, Tue 09:00-17:00".
     */
    public abstract String getSummary();

    /**
     * Fills the rule's own keys of the detail object.
     */
    protected abstract void putRule(JSONObject detail) throws JSONException;

    public JSONObject toDetailJson() throws JSONException {
        JSONObject detail = new JSONObject();
        detail.put("detail_name", name == null ? "" : name);
        detail.put("detail_desc", description == null ? "" : description);
        // The blanks go in before putRule runs; in the other order they would erase the rule's
        // values.
        detail.put("time", "");
        detail.put("week", "");
        detail.put("month", "");
        detail.put("day", "");
        detail.put("once_start", "");
        detail.put("once_end", "");
        putRule(detail);
        return detail;
    }

    public JSONObject toSummaryJson() throws JSONException {
        JSONObject summary = new JSONObject();
        summary.put("name", name == null ? "" : name);
        summary.put("summary", getSummary());
        return summary;
    }

    /**
     * 9:05 (as milliseconds from midnight) gives "09:05".
     */
    public static String formatTime(long millis) {
        // Both parts truncate: 9:05:59 gives 9 hours and 545 minutes, 545 % 60 = 5, so "09:05";
        // seconds are dropped and hours do not wrap at 24.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%02d:%02d", hours, minutes);
    }

    /**
     * Short weekday name, 0 = Sunday through 6 = Saturday.
     */
    public static String weekdayName(int day) {
        // The symbols array is indexed by Calendar day constants, so 0 maps to Calendar.SUNDAY;
        // only 0-6 give a weekday name.
        return new DateFormatSymbols().getShortWeekdays()[Calendar.SUNDAY + day];
    }

    /**
     * Short month name, 1 = January through 12 = December.
     */
    public static String monthName(int month) {
        // The months array starts at January, hence month - 1.
        return new DateFormatSymbols().getShortMonths()[month - 1];
    }

    /**
     * 0 = Sunday through 6 = Saturday.
     */
    public static int weekday(Calendar day) {
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives the 0-6
        // the weekday rules store.
        return day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    /**
     * True when value lies in the range; a range whose start is after its end wraps around (e.g.
     * months 11-2 hold November to February).
     */
    static boolean inRange(int value, int start, int end) {
        // Days 25-5 wrap: 28 passes (28 >= 25), 3 passes (3 <= 5), 10 fails both; equal ends hold
        // one value.
        return start <= end ? value >= start && value <= end : value >= start || value <= end;
    }
}
