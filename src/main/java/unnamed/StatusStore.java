/*
 * Keeps the status screens apart from where statuses are stored. Every call is asynchronous and
 * reports through the callback it is given.
 */
package unnamed;

import android.content.Context;

/**
 * Where the status screen loads and saves the user's number statuses.
 */
public interface StatusStore {

    /**
     * Statuses by id in display order; the time slots come along.
     */
    void loadStatuses(Context context, StatusTimeSlotCallback callback);

    /**
     * Adds the status when it has no id yet, else saves the changes to it.
     */
    void saveStatus(Context context, MatchingStatus status, ScheduleActionCallback callback);

    /**
     * Removes the status from the store; the callback reports how that went.
     */
    void removeStatus(Context context, MatchingStatus status, ScheduleActionCallback callback);
}
