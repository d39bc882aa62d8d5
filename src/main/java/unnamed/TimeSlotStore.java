/*
 * One static slot list, shared by every screen that reads or writes it; the class cannot be
 * instantiated.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The user's time slots as the time slot manager lists them; the editor saves into it.
 */
public final class TimeSlotStore {

    public static ArrayList<TimeSlot> slots = new ArrayList<>();

    private TimeSlotStore() {
    }
}
