/*
 * Declares what today's schedule screen needs. Each operation takes a Context so an implementation
 * can find its store on every call, and it answers through a callback, not a return value.
 */
package unnamed;

import android.content.Context;

/**
 * Where today's schedule screen loads the schedule and ends overrides.
 */
public interface ScheduleStore {

    void loadSchedules(Context context, ScheduleListCallback callback);

    /**
     * Ends the override from now on.
     */
    void cancelOverride(Context context, Schedule schedule, ScheduleActionCallback callback);

    /**
     * Removes the override altogether.
     */
    void removeOverride(Context context, Schedule schedule, ScheduleActionCallback callback);
}
