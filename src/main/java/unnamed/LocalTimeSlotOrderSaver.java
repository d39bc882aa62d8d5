/*
 * Renumbers the stored time slots to follow the order of the given list, then writes the whole
 * slot array back at once through LocalNumberingStore. The outcome reaches Callback once, either
 * as onSuccess or as onFailure with the JSON exception's message.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the order of the time slots kept on the device: priorities 1, 2, 3… in list
 * order. The given slots' own priorities are set the same way.
 */
public final class LocalTimeSlotOrderSaver {

    public interface Callback {
        void onSuccess();

        void onFailure(String errorMsg);
    }

    private LocalTimeSlotOrderSaver() {
    }

    public static void save(Context context, List<TimeSlot2> timeSlots, Callback callback) {
        try {
            JSONArray slots = LocalNumberingStore.readTimeSlots(context);
            int priority = 0;
            for (TimeSlot2 timeSlot : timeSlots) {
                // The pre-increment makes the first slot 1, so three slots get 1, 2 and 3; the
                // in-memory slot is renumbered even when its stored entry is not.
                timeSlot.setPriority(++priority);
                int index = LocalNumberingStore.indexOf(slots, "time_slot_id", timeSlot.getId());
                // Only stored entries that already carry a number_status_id take the new priority,
                // written as text; a slot missing from the store or without a status keeps its
                // stored value.
                if (index >= 0 && slots.getJSONObject(index).has("number_status_id")) {
                    slots.getJSONObject(index).put("time_slot_priority", String.valueOf(priority));
                }
            }
            LocalNumberingStore.writeTimeSlots(context, slots);
        } catch (JSONException e) {
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        callback.onSuccess();
    }
}
