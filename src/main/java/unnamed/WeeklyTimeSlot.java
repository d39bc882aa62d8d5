/*
 * Holds a weekly time slot: a set of weekdays on top of the from and to times kept by
 * TimeSlotRule, with copying and comparison that include the days.
 */
package unnamed;

/**
 * A period on chosen weekdays (0 = Sunday through 6 = Saturday, ascending) between two times.
 */
public class WeeklyTimeSlot extends TimeSlotRule {

    public int[] days = new int[0];

    @Override
    public TimeSlotRule copy() {
        WeeklyTimeSlot copy = new WeeklyTimeSlot();
        copyInto(copy);
        return copy;
    }

    protected void copyInto(WeeklyTimeSlot copy) {
        // The array is cloned so that editing the copy's days never changes this slot.
        copy.days = days.clone();
        copy.fromTime = fromTime;
        copy.toTime = toTime;
    }

    @Override
    public boolean isSameAs(TimeSlotRule other) {
        return super.isSameAs(other) && sameDays(days, ((WeeklyTimeSlot) other).days);
    }
}
