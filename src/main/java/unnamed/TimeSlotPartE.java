/*
 * Tests a day by its day of the month against an inclusive range that may wrap past month end, and
 * writes that range as "start-end" into the summary and the "day" key.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A period on a range of days of every month (e.g. the 1st to the 15th, "1-15") between two times
 * of day.
 */
public class TimeSlotPartE extends TimePeriod {

    public int dayStart;
    public int dayEnd;

    public TimeSlotPartE(String name, String description, long startTime, long endTime, int dayStart, int dayEnd) {
        super(name, description, startTime, endTime);
        this.dayStart = dayStart;
        this.dayEnd = dayEnd;
    }

    public int getDayStart() {
        return dayStart;
    }

    public int getDayEnd() {
        return dayEnd;
    }

    @Override
    public boolean appliesOn(Calendar day) {
        // DAY_OF_MONTH starts at 1; a range 25-5 covers the 25th to month end plus the 1st to the
        // 5th.
        return inRange(day.get(Calendar.DAY_OF_MONTH), dayStart, dayEnd);
    }

    @Override
    public String getSummary() {
        return dayStart + "-" + dayEnd + " " + getTimeRange();
    }

    @Override
    protected void putRule(JSONObject detail) throws JSONException {
        super.putRule(detail);
        // dayStart 1 and dayEnd 15 write "1-15".
        detail.put("day", dayStart + "-" + dayEnd);
    }
}
