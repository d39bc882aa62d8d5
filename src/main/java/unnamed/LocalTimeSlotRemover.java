/*
 * Deletes one stored time slot, found by its time_slot_id, and writes the shortened array back
 * through LocalNumberingStore; the caller learns the result through onSuccess or onFailure.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Removes a time slot from the numbering plan kept on the device.
 */
public final class LocalTimeSlotRemover {

    public interface Callback {
        void onSuccess();

        void onFailure(String errorMsg);
    }

    private LocalTimeSlotRemover() {
    }

    public static void remove(Context context, TimeSlot2 timeSlot, Callback callback) {
        try {
            JSONArray slots = LocalNumberingStore.readTimeSlots(context);
            int index = LocalNumberingStore.indexOf(slots, "time_slot_id", timeSlot.getId());
            // An unknown id is raised as a JSONException so it reaches onFailure through the same
            // catch as a parse error, and nothing is written.
            if (index < 0) {
                throw new JSONException("No time slot " + timeSlot.getId());
            }
            slots.remove(index);
            LocalNumberingStore.writeTimeSlots(context, slots);
        } catch (JSONException e) {
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        callback.onSuccess();
    }
}
