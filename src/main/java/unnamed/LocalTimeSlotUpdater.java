/*
 * Overwrites one stored time slot, found by time_slot_id, with the JSON form of the given slot and
 * writes the array back; an unknown id ends in onFailure with nothing written.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Replaces a time slot of the numbering plan kept on the device, found by its id: its
 * periods and the status matched to it.
 */
public final class LocalTimeSlotUpdater {

    public interface Callback {
        void onSuccess();

        void onFailure(String errorMsg);
    }

    private LocalTimeSlotUpdater() {
    }

    public static void update(Context context, TimeSlot2 timeSlot, Callback callback) {
        try {
            JSONArray slots = LocalNumberingStore.readTimeSlots(context);
            int index = LocalNumberingStore.indexOf(slots, "time_slot_id", timeSlot.getId());
            if (index < 0) {
                throw new JSONException("No time slot " + timeSlot.getId());
            }
            // With an existing index, put replaces that entry instead of inserting one, so the
            // slot keeps its place in the stored order.
            slots.put(index, NumberingJson.toListedSlot(timeSlot));
            LocalNumberingStore.writeTimeSlots(context, slots);
        } catch (JSONException e) {
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        callback.onSuccess();
    }
}
