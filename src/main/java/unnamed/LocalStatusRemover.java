/*
 * Deletes the status object matched by its "value" field, then strips the status link and priority
 * from every time slot that named it, writing statuses and slots separately.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes a status from the numbering plan kept on the device; time slots matched to it
 * are left without a status.
 */
public final class LocalStatusRemover {

    public interface Callback {
        void onSuccess();

        void onFailure(String errorMsg);
    }

    private LocalStatusRemover() {
    }

    public static void remove(Context context, MatchingStatus status, Callback callback) {
        try {
            JSONArray statuses = LocalNumberingStore.readStatuses(context);
            // Statuses are matched on their "value" field, which holds the id.
            int index = LocalNumberingStore.indexOf(statuses, "value", status.getId());
            if (index < 0) {
                // An unknown id goes to onFailure as "No status <id>" before anything is written.
                throw new JSONException("No status " + status.getId());
            }
            statuses.remove(index);
            // Statuses are written before slots are read, so a failure in the slot step leaves the
            // status removed but slots still naming it.
            LocalNumberingStore.writeStatuses(context, statuses);
            JSONArray slots = LocalNumberingStore.readTimeSlots(context);
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.getJSONObject(i);
                if (status.getId().equals(slot.optString("number_status_id"))) {
                    // Both keys go together, so the slot keeps its times but no longer has a
                    // status or a priority.
                    slot.remove("number_status_id");
                    slot.remove("time_slot_priority");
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
