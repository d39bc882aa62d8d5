/*
 * Tests a day by its weekday against a SparseBooleanArray keyed 0-6 and writes the chosen days as
 * a digit string into the "week" key. The summary names the days by walking the week from a given
 * first day, which TimeSlotPartB uses to reorder them.
 */
package unnamed;

import android.util.SparseBooleanArray;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A period on chosen weekdays between two times of day. Weekdays are 0 = Sunday through 6 =
 * Saturday; the server writes them as the digits of the days, e.g. "12345" for Monday to Friday.
 */
public class TimeSlotPartC extends TimePeriod {

    /**
     * The constructor keeps the caller's array itself, so later changes to it change this rule; a
     * day with no entry reads as not chosen.
     */
    public SparseBooleanArray weekdays;

    public TimeSlotPartC(String name, String description, long startTime, long endTime, SparseBooleanArray weekdays) {
        super(name, description, startTime, endTime);
        this.weekdays = weekdays;
    }

    public SparseBooleanArray getWeekdays() {
        return weekdays;
    }

    /**
     * The digits of the chosen days, ascending.
     */
    public String getWeekString() {
        StringBuilder days = new StringBuilder();
        // Only keys 0-6 are read; with no day chosen the string is empty.
        for (int day = 0; day < 7; day++) {
            if (weekdays.get(day)) {
                days.append(day);
            }
        }
        return days.toString();
    }

    /**
     * Day names in week order starting from firstDay.
     */
    protected String getDayNames(int firstDay) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Wraps the week: firstDay 5 visits 5, 6, 0, 1, 2, 3, 4, so chosen Friday and Monday
            // read Friday first.
            int day = (firstDay + i) % 7;
            if (weekdays.get(day)) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(weekdayName(day));
            }
        }
        return names.toString();
    }

    @Override
    public boolean appliesOn(Calendar day) {
        return weekdays.get(weekday(day));
    }

    @Override
    public String getSummary() {
        // The plain rule lists days from Sunday.
        return getDayNames(0) + " " + getTimeRange();
    }

    @Override
    protected void putRule(JSONObject detail) throws JSONException {
        super.putRule(detail);
        detail.put("week", getWeekString());
    }
}
