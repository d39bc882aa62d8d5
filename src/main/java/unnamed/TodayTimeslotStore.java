/*
 * The single load call through which today's schedule screen receives statuses and time slots.
 */
package unnamed;

import android.content.Context;

/**
 * Where today's schedule screen loads the statuses and time slots its entries name.
 */
public interface TodayTimeslotStore {

    void loadStatusesAndTimeSlots(Context context, StatusTimeSlotCallback callback);
}
