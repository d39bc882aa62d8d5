/*
 * Holds a period's name and rule, with a copy constructor and a comparison, so an editor can work
 * on a copy and check it against the original.
 */
package unnamed;

/**
 * A named period of a time slot, as the time period editor edits it: its name and the rule that
 * says when it is in effect.
 */
public class TimePeriod2 {

    public String name = "";
    public TimeSlotRule timeSlot;

    public TimePeriod2() {
    }

    public TimePeriod2(TimePeriod2 copy) {
        this.name = copy.name;
        // The rule is copied too, so changing the copy's rule leaves the original's rule alone.
        this.timeSlot = copy.timeSlot == null ? null : copy.timeSlot.copy();
    }

    /**
     * Same name and same rule; compared with null, false.
     */
    public boolean isSameAs(TimePeriod2 other) {
        // String.valueOf lets a null name match another null name without throwing.
        if (other == null || !String.valueOf(name).equals(String.valueOf(other.name))) {
            return false;
        }
        return timeSlot == null ? other.timeSlot == null : timeSlot.isSameAs(other.timeSlot);
    }
}
