/*
 * A daily time slot part: the same start and end times hold on every day, so the per-day methods
 * ignore the day they are given. The summary and the JSON rule both show the two times as one
 * start-end text.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A period that is in effect every day between two times of day.
 */
public class TimePeriod extends TimeSlotPart {

    /**
     * Times of day in the form that AppSettings.getMillisFromHoursMinutes gives them.
     */
    public long startTime;
    public long endTime;

    public TimePeriod(String name, String description, long startTime, long endTime) {
        super(name, description);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public TimePeriod(String name, String description, int startHour, int startMinute, int endHour, int endMinute) {
        this(name, description, AppSettings.getMillisFromHoursMinutes(startHour, startMinute),
                AppSettings.getMillisFromHoursMinutes(endHour, endMinute));
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean appliesOn(Calendar day) {
        return true;
    }

    @Override
    public long getStartTimeOn(Calendar day) {
        return startTime;
    }

    @Override
    public long getEndTimeOn(Calendar day) {
        return endTime;
    }

    protected String getTimeRange() {
        return formatTime(startTime) + "-" + formatTime(endTime);
    }

    @Override
    public String getSummary() {
        return getTimeRange();
    }

    @Override
    protected void putRule(JSONObject detail) throws JSONException {
        // The rule goes under the "time" key, as the same text the summary shows.
        detail.put("time", getTimeRange());
    }
}
