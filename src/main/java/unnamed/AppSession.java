/*
 * Holds only static fields, so every screen in the process sees the same values, and the values
 * are lost when the process ends.
 */
package unnamed;

/**
 * What the time slot screens share while a slot is edited: the slot as it was (originalSlot) and
 * as edited (editedSlot, which the time period editor works on as state), the slot's position in
 * TimeSlotStore.slots, and whether a change was made that the comparison of the two may not show.
 */
public final class AppSession {

    public static TimeSlot originalSlot;
    public static TimeSlot editedSlot;

    /**
     * The slot the editors change: set to editedSlot when the time slot editor opens.
     */
    public static TimeSlot state = new TimeSlot();

    /**
     * Starts at -1, which is not a valid list index.
     */
    public static int selectedIndex = -1;
    public static boolean hasChanges;

    private AppSession() {
    }
}
