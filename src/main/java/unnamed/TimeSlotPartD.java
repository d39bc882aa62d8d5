/*
 * Narrows TimeSlotPartE's day-of-month rule to a range of months: a day applies only when both
 * ranges hold it, and the months join the summary and the "month" key.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A range of days of the month within a range of months (1 = January; e.g. "3-6" for March to
 * June), between two times of day.
 */
public class TimeSlotPartD extends TimeSlotPartE {

    public int monthStart;
    public int monthEnd;

    public TimeSlotPartD(String name, String description, long startTime, long endTime, int dayStart, int dayEnd,
                         int monthStart, int monthEnd) {
        super(name, description, startTime, endTime, dayStart, dayEnd);
        this.monthStart = monthStart;
        this.monthEnd = monthEnd;
    }

    public int getMonthStart() {
        return monthStart;
    }

    public int getMonthEnd() {
        return monthEnd;
    }

    @Override
    public boolean appliesOn(Calendar day) {
        // Calendar.MONTH counts from 0, hence + 1. With months 11-2 the range wraps, so January
        // (1) passes and June (6) fails.
        return super.appliesOn(day) && inRange(day.get(Calendar.MONTH) + 1, monthStart, monthEnd);
    }

    @Override
    public String getSummary() {
        // Month names come first, then the parent's day range and times.
        return monthName(monthStart) + "-" + monthName(monthEnd) + " " + super.getSummary();
    }

    @Override
    protected void putRule(JSONObject detail) throws JSONException {
        super.putRule(detail);
        // The parent has already written "day", so the detail carries both keys.
        detail.put("month", monthStart + "-" + monthEnd);
    }
}
