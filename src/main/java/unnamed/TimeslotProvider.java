package unnamed;

import android.content.Context;

/**
 * Makes the new time slots and periods the time slot screens add.
 */
public interface TimeslotProvider {

    /**
     * A slot without an id (so saving adds it) that the user may edit, with a default name.
     */
    TimeSlot2 createTimeSlot(Context context);

    /**
     * A new period with a default name.
     */
    TimeSlotPart createPeriod(Context context);
}
