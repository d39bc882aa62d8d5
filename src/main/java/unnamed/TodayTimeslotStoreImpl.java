/*
 * Passes the load straight to the context's ScheduleRepository, the same call
 * TimeslotStoreImpl.loadTimeSlots makes.
 */
package unnamed;

import android.content.Context;

/**
 * TodayTimeslotStore over the user's ScheduleRepository.
 */
public class TodayTimeslotStoreImpl implements TodayTimeslotStore {

    public static TodayTimeslotStoreImpl newInstance() {
        return new TodayTimeslotStoreImpl();
    }

    @Override
    public void loadStatusesAndTimeSlots(Context context, StatusTimeSlotCallback callback) {
        ScheduleRepository.getInstance(context).fetchStatusesAndTimeSlots(callback);
    }
}
