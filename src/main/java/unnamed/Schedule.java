/*
 * fromJson reads one server object and multiplies its seconds by 1000. Fields are public and the
 * getters expose the same values. Only the four times have setters, so the ids and names stay as
 * read while the times can be rewritten in place. isOverride looks at the override id alone, never
 * at the override times.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/**
 * One entry of the user's schedule: the status that is current from startTime to endTime, the time
 * slot it comes from and, when the user overrode the schedule, the override's id and times. The
 * server sends times as epoch seconds; here they are milliseconds (epoch milliseconds as fetched,
 * milliseconds from midnight once ScheduleRemoteDataSource has reduced them to the time of day).
 */
public class Schedule {

    /**
     * Read straight from "schedule_id"; the other ids keep the server's strings the same way, and
     * each is "" when absent.
     */
    public String scheduleId;
    public String statusId;
    public String statusName;
    public String timeSlotId;
    public String timeSlotName;
    /**
     * Milliseconds, either epoch or since midnight depending on what has been done to the entry;
     * nothing here records which.
     */
    public long startTime;
    public long endTime;
    /**
     * Empty when the entry has no override, and the two override times are then 0.
     */
    public String overrideId;
    public long overrideStartTime;
    public long overrideEndTime;

    public Schedule(String scheduleId, String statusId, String statusName, String timeSlotId, String timeSlotName,
                    long startTime, long endTime, String overrideId, long overrideStartTime, long overrideEndTime) {
        this.scheduleId = scheduleId;
        this.statusId = statusId;
        this.statusName = statusName;
        this.timeSlotId = timeSlotId;
        this.timeSlotName = timeSlotName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.overrideId = overrideId;
        this.overrideStartTime = overrideStartTime;
        this.overrideEndTime = overrideEndTime;
    }

    /**
     * Reads a server entry: {"schedule_id", "number_status_id", "status_name", "time_slot_id",
     * "slot_name", "start", "end", "override_id", "override_start", "override_end"}, times in epoch
     * seconds. Without an override its id is "" and its times are 0.
     */
    public static Schedule fromJson(JSONObject object) throws JSONException {
        // start and end use getLong, so an entry that lacks either or holds a non-number throws
        // JSONException; every other key falls back. "start": 1700000000 becomes 1700000000000,
        // and a missing "override_start" becomes 0.
        return new Schedule(
                object.optString("schedule_id", ""),
                object.optString("number_status_id", ""),
                object.optString("status_name", ""),
                object.optString("time_slot_id", ""),
                object.optString("slot_name", ""),
                TimeUnit.SECONDS.toMillis(object.getLong("start")),
                TimeUnit.SECONDS.toMillis(object.getLong("end")),
                object.optString("override_id", ""),
                TimeUnit.SECONDS.toMillis(object.optLong("override_start", 0)),
                TimeUnit.SECONDS.toMillis(object.optLong("override_end", 0)));
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public String getStatusId() {
        return statusId;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getTimeSlotId() {
        return timeSlotId;
    }

    public String getTimeSlotName() {
        return timeSlotName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        // Overwrites without comparing to endTime, so start and end stay in order only if the
        // caller sets them that way.
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getOverrideId() {
        return overrideId;
    }

    public long getOverrideStartTime() {
        return overrideStartTime;
    }

    public void setOverrideStartTime(long overrideStartTime) {
        this.overrideStartTime = overrideStartTime;
    }

    public long getOverrideEndTime() {
        return overrideEndTime;
    }

    public void setOverrideEndTime(long overrideEndTime) {
        this.overrideEndTime = overrideEndTime;
    }

    /**
     * True when the user overrode the schedule for this entry.
     */
    public boolean isOverride() {
        // Null or "" means no override, whatever the override times hold.
        return overrideId != null && !overrideId.isEmpty();
    }
}
