/*
 * Appends a copy of the given slot to the stored array under a fresh id from LocalNumberingStore,
 * with a priority one above the highest stored, writes the array back, and then sets that id and
 * priority on the caller's slot.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a time slot to the numbering plan kept on the device, under a new id, after the
 * slots it already has.
 */
public final class LocalTimeSlotSaver {

    public interface Callback {
        void onSuccess();

        void onFailure(String errorMsg);
    }

    private LocalTimeSlotSaver() {
    }

    public static void save(Context context, TimeSlot2 timeSlot, Callback callback) {
        try {
            JSONArray slots = LocalNumberingStore.readTimeSlots(context);
            // Starts at 1 for an empty store, and entries without a priority count as 0; stored
            // priorities 2 and 5 give 6, and a priority stored as text is read as its number by
            // optInt.
            int priority = 1;
            for (int i = 0; i < slots.length(); i++) {
                priority = Math.max(priority, slots.getJSONObject(i).optInt("time_slot_priority", 0) + 1);
            }
            TimeSlot2 stored = new TimeSlot2(timeSlot);
            stored.setId(LocalNumberingStore.newId(context));
            stored.setPriority(priority);
            slots.put(NumberingJson.toListedSlot(stored));
            LocalNumberingStore.writeTimeSlots(context, slots);
            // The caller's slot changes only after the write succeeds, so a failure leaves it as
            // it was.
            timeSlot.setId(stored.getId());
            timeSlot.setPriority(priority);
        } catch (JSONException e) {
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        callback.onSuccess();
    }
}
