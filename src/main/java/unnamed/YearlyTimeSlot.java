/*
 * Holds a yearly time slot as two month-day strings plus the inherited times, defaulting to the
 * whole year from "1-1" to "12-31".
 */
package unnamed;

/**
 * A period that comes back every year, from a day of one month to a day of another, between two
 * times; dates are "month-day", both one-based and unpadded ("3-7" is March 7).
 */
public class YearlyTimeSlot extends TimeSlotRule {

    public String fromDate = "1-1";
    public String toDate = "12-31";

    @Override
    public TimeSlotRule copy() {
        YearlyTimeSlot copy = new YearlyTimeSlot();
        copy.fromDate = fromDate;
        copy.toDate = toDate;
        copy.fromTime = fromTime;
        copy.toTime = toTime;
        return copy;
    }

    @Override
    public boolean isSameAs(TimeSlotRule other) {
        // Dates are compared as text, so "3-7" and "03-07" count as different; they must be kept
        // in the unpadded form.
        return super.isSameAs(other) && fromDate.equals(((YearlyTimeSlot) other).fromDate)
                && toDate.equals(((YearlyTimeSlot) other).toDate);
    }
}
