/*
 * Adds a start date and an end date to the times that TimeSlotRule holds.
 */
package unnamed;

/**
 * A period that happens once, from a time on one date to a time on another; dates are
 * "yyyy-MM-dd".
 */
public class OnceTimeSlot extends TimeSlotRule {

    public String fromDate = "";
    public String toDate = "";

    @Override
    public TimeSlotRule copy() {
        OnceTimeSlot copy = new OnceTimeSlot();
        copy.fromDate = fromDate;
        copy.toDate = toDate;
        copy.fromTime = fromTime;
        copy.toTime = toTime;
        return copy;
    }

    @Override
    public boolean isSameAs(TimeSlotRule other) {
        // The cast runs only after super.isSameAs returns true, and both date strings must match
        // exactly.
        return super.isSameAs(other) && fromDate.equals(((OnceTimeSlot) other).fromDate)
                && toDate.equals(((OnceTimeSlot) other).toDate);
    }
}
