/*
 * Adds no fields of its own; copy builds a new DailyTimeSlot carrying the same fromTime and
 * toTime.
 */
package unnamed;

/**
 * A period that runs every day between two times.
 */
public class DailyTimeSlot extends TimeSlotRule {

    @Override
    public TimeSlotRule copy() {
        DailyTimeSlot copy = new DailyTimeSlot();
        copy.fromTime = fromTime;
        copy.toTime = toTime;
        return copy;
    }
}
