/*
 * Finds the stored status whose "value" field equals the given status's id and overwrites that
 * array element with the status's JSON, keeping its place in the list.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Replaces a status of the numbering plan kept on the device, found by its id.
 */
public final class LocalStatusUpdater {

    public interface Callback {
        void onSuccess();

        void onFailure(String errorMsg);
    }

    private LocalStatusUpdater() {
    }

    public static void update(Context context, MatchingStatus status, Callback callback) {
        try {
            JSONArray statuses = LocalNumberingStore.readStatuses(context);
            int index = LocalNumberingStore.indexOf(statuses, "value", status.getId());
            if (index < 0) {
                // An unknown id goes to onFailure and nothing is written; updating never adds a
                // status.
                throw new JSONException("No status " + status.getId());
            }
            // put(index, …) replaces the element in place, so order and the other statuses are
            // unchanged.
            statuses.put(index, status.toJson());
            LocalNumberingStore.writeStatuses(context, statuses);
        } catch (JSONException e) {
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        callback.onSuccess();
    }
}
