/*
 * Adds a type to the weekly rule. copy sets it after copyInto has filled the inherited fields, and
 * isSameAs compares it only after the inherited comparison has passed.
 */
package unnamed;

/**
 * A period on days of every month between two times. Type 1 is by date: days holds the first and
 * the last day (1-31). Type 2 is by appearance, e.g. every second Tuesday: days holds the weekdays
 * (0 = Sunday through 6 = Saturday) and, last, the appearance (1 first through 5 fifth).
 */
public class MonthlyTimeSlot extends WeeklyTimeSlot {

    /**
     * Defaults to by date.
     */
    public int type = 1;

    @Override
    public TimeSlotRule copy() {
        MonthlyTimeSlot copy = new MonthlyTimeSlot();
        copyInto(copy);
        copy.type = type;
        return copy;
    }

    @Override
    public boolean isSameAs(TimeSlotRule other) {
        return super.isSameAs(other) && type == ((MonthlyTimeSlot) other).type;
    }
}
