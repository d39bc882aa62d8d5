/*
 * Holds no state: every call looks up the repository through
 * ScheduleRepository.getInstance(context) and forwards to its matching method.
 */
package unnamed;

import android.content.Context;

/**
 * ScheduleStore over the user's ScheduleRepository.
 */
public class ScheduleStoreImpl implements ScheduleStore {

    public static ScheduleStoreImpl newInstance() {
        return new ScheduleStoreImpl();
    }

    @Override
    public void loadSchedules(Context context, ScheduleListCallback callback) {
        // The lookup happens on every call, so a change in the stored numbering-plan settings
        // takes effect at the next load without recreating this object.
        ScheduleRepository.getInstance(context).fetchSchedules(callback);
    }

    @Override
    public void cancelOverride(Context context, Schedule schedule, ScheduleActionCallback callback) {
        ScheduleRepository.getInstance(context).cancelOverride(schedule, callback);
    }

    @Override
    public void removeOverride(Context context, Schedule schedule, ScheduleActionCallback callback) {
        ScheduleRepository.getInstance(context).removeOverride(schedule, callback);
    }
}
