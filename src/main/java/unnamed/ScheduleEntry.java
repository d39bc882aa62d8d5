/*
 * Holds one row's values, all final, built from a Schedule and its matched status and time slot,
 * with both time labels already formatted, so showing a row only reads fields.
 */
package unnamed;

/**
 * A row of today's schedule as shown: the status and the time slot it comes from, the times shown
 * beside each, and whether it is the entry in effect now.
 */
public class ScheduleEntry {

    public final Schedule schedule;
    public final MatchingStatus status;
    public final TimeSlot2 timeslot;
    public final String titleTime;
    public final String subtitleTime;
    /**
     * Fixed when the row is built, so a row does not follow the clock; a new entry is needed once
     * another entry comes into effect.
     */
    public final boolean highlighted;

    public ScheduleEntry(Schedule schedule, MatchingStatus status, TimeSlot2 timeslot, String titleTime,
                         String subtitleTime, boolean highlighted) {
        this.schedule = schedule;
        this.status = status;
        this.timeslot = timeslot;
        this.titleTime = titleTime;
        this.subtitleTime = subtitleTime;
        this.highlighted = highlighted;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * "" when no status applies: calls are disconnected.
     */
    public String getStatusId() {
        // status itself must not be null; only its id may be, and that case maps to "".
        return status.getId() == null ? "" : status.getId();
    }

    public MatchingStatus getStatus() {
        return status;
    }

    public TimeSlot2 getTimeslot() {
        return timeslot;
    }

    public String getTitleTime() {
        return titleTime;
    }

    public String getSubtitleTime() {
        return subtitleTime;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
