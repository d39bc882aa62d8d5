/*
 * Builds the override JSON object in the shape applyOverride reads ("type" with "statusId",
 * "number" or "times") and stores it through LocalNumberingStore.writeOverride, which replaces
 * what was there. Callbacks run on the caller's thread before the method returns; onFailure only
 * reports a JSON error while building the object.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one override of the schedule kept on the device: a status made current all day
 * (enableStatus), a status for set hours on working days (setStatusTimes, minutes from midnight,
 * Monday to Friday) or call forwarding to a number. Setting one replaces the previous one.
 */
public final class LocalOverrideStore {

    public interface Callback {
        void onSuccess();

        void onFailure(String errorMsg);
    }

    private LocalOverrideStore() {
    }

    public static void clearOverride(Context context, Callback callback) {
        LocalNumberingStore.writeOverride(context, null);
        // Removing cannot fail here, so onSuccess always follows.
        callback.onSuccess();
    }

    public static void enableStatus(Context context, String statusId, Callback callback) {
        try {
            // The id is stored as given; if no stored status has it, applyOverride shows an empty
            // name.
            LocalNumberingStore.writeOverride(context, new JSONObject().put("type", "status").put("statusId", statusId));
        } catch (JSONException e) {
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        callback.onSuccess();
    }

    /**
     * An empty number ends forwarding.
     */
    public static void setCallForwarding(Context context, String number, Callback callback) {
        try {
            // A blank number clears any override, a status or times override included, not only
            // forwarding.
            if (number == null || number.trim().isEmpty()) {
                LocalNumberingStore.writeOverride(context, null);
            } else {
                // Stored trimmed: " 555 " becomes "555".
                LocalNumberingStore.writeOverride(context, new JSONObject().put("type", "forward").put("number", number.trim()));
            }
        } catch (JSONException e) {
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        callback.onSuccess();
    }

    public static void setStatusTimes(Context context, String statusId, int mondayStartTime, int mondayEndTime,
                                      int tuesdayStartTime, int tuesdayEndTime, int wednesdayStartTime,
                                      int wednesdayEndTime, int thursdayStartTime, int thursdayEndTime,
                                      int fridayStartTime, int fridayEndTime, Callback callback) {
        try {
            JSONArray times = new JSONArray();
            // Order matters: applyOverride reads Monday's start and end at indices 0 and 1, up to
            // Friday's at 8 and 9. Times are minutes from midnight, 540 for 9:00; a day whose end
            // is not after its start keeps its usual schedule.
            for (int time : new int[]{mondayStartTime, mondayEndTime, tuesdayStartTime, tuesdayEndTime, wednesdayStartTime,
                    wednesdayEndTime, thursdayStartTime, thursdayEndTime, fridayStartTime, fridayEndTime}) {
                times.put(time);
            }
            LocalNumberingStore.writeOverride(context, new JSONObject().put("type", "times").put("statusId", statusId)
                    .put("times", times));
        } catch (JSONException e) {
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        callback.onSuccess();
    }
}
