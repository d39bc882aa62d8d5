/*
 * Loads both stored maps synchronously and hands them to the callback together, or reports the
 * failure.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * Reads the statuses and time slots kept on the device, in the order the server's would come:
 * statuses by name, time slots by priority.
 */
public final class LocalStatusTimeSlotLoader {

    public interface Callback {
        void onLoaded(Map<String, MatchingStatus> statusMap, Map<String, TimeSlot2> timeSlotMap);

        void onFailure(String errorMsg);
    }

    private LocalStatusTimeSlotLoader() {
    }

    public static void load(Context context, Callback callback) {
        Map<String, MatchingStatus> statuses;
        Map<String, TimeSlot2> timeSlots;
        try {
            statuses = LocalNumberingStore.loadStatuses(context);
            // Slots are parsed after statuses because the slot parser is given the status map.
            timeSlots = LocalNumberingStore.loadTimeSlots(context, statuses);
        } catch (Exception e) {
            // Any exception, including a malformed stored array, means onLoaded is not called.
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        callback.onLoaded(statuses, timeSlots);
    }
}
