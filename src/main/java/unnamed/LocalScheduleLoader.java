/*
 * Computes today's schedule synchronously on the calling thread and reports it, or the failure,
 * through the callback.
 */
package unnamed;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

/**
 * Works out today's schedule from the time slots kept on the device (see
 * LocalNumberingStore.computeSchedule); times are milliseconds from midnight.
 */
public final class LocalScheduleLoader {

    public interface Callback {
        void onSchedulesLoaded(List<Schedule> schedules, int count);

        void onFailure(String errorMsg);
    }

    private LocalScheduleLoader() {
    }

    public static void load(Context context, Callback callback) {
        List<Schedule> schedules;
        try {
            // Calendar.getInstance() takes the current day in the default time zone.
            schedules = LocalNumberingStore.computeSchedule(context, Calendar.getInstance());
        } catch (Exception e) {
            // Any exception, not only a JSON error, goes to onFailure; a null message is passed on
            // as "null".
            callback.onFailure(String.valueOf(e.getMessage()));
            return;
        }
        // The count is always the list's size.
        callback.onSchedulesLoaded(schedules, schedules.size());
    }
}
