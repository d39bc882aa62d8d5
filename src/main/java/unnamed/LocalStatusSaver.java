/*
 * Stores a copy of the status under a fresh id, appends it to the stored list, and only then gives
 * the caller's object that id.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adds a status to the numbering plan kept on the device, under a new id.
 */
public final class LocalStatusSaver {

    public interface Callback {
        void onSuccess();

        void onFailure(String errorMsg);
    }

    private LocalStatusSaver() {
    }

    public static void save(Context context, MatchingStatus status, Callback callback) {
        try {
            MatchingStatus stored = status.copy();
            // The id is taken from the counter before the write; if a later step fails, that id
            // stays used.
            stored.setId(LocalNumberingStore.newId(context));
            JSONArray statuses = LocalNumberingStore.readStatuses(context);
            statuses.put(stored.toJson());
            LocalNumberingStore.writeStatuses(context, statuses);
            // Set last, so on failure the caller's status keeps its old id.
            status.setId(stored.getId());
        } catch (JSONException e) {
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        callback.onSuccess();
    }
}
