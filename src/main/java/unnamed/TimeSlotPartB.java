/*
 * Keeps TimeSlotPartC's weekday test and times, adding a week start day that changes only the
 * order of names in the summary and a suffix on the "week" key.
 */
package unnamed;

import android.util.SparseBooleanArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weekdays between two times of day, with the day the user's week starts on (0 = Sunday), which
 * orders the days when they are shown. The server appends the start day one-based after a colon:
 * "12345:2" is Monday to Friday in a week starting on Monday.
 */
public class TimeSlotPartB extends TimeSlotPartC {

    /**
     * Expected in 0-6; getDayNames starts its walk here, so 1 lists Monday first and Sunday last.
     */
    public int weekStartDay;

    public TimeSlotPartB(String name, String description, long startTime, long endTime, SparseBooleanArray weekdays,
                         int weekStartDay) {
        super(name, description, startTime, endTime, weekdays);
        this.weekStartDay = weekStartDay;
    }

    public int getWeekStartDay() {
        return weekStartDay;
    }

    @Override
    public String getSummary() {
        return getDayNames(weekStartDay) + " " + getTimeRange();
    }

    @Override
    protected void putRule(JSONObject detail) throws JSONException {
        super.putRule(detail);
        // Replaces the plain digits the parent just wrote: days 1-5 with weekStartDay 1 give
        // "12345" + ":" + 2.
        detail.put("week", getWeekString() + ":" + (weekStartDay + 1));
    }
}
