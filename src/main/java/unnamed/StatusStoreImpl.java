/*
 * Passes every call on to the ScheduleRepository of the given context. It turns the repository's
 * separate add, update and remove callbacks into the one ScheduleActionCallback that callers of
 * the store use. It holds no state of its own.
 */
package unnamed;

import android.content.Context;

/**
 * StatusStore over the user's ScheduleRepository.
 */
public class StatusStoreImpl implements StatusStore {

    public static StatusStoreImpl newInstance() {
        return new StatusStoreImpl();
    }

    @Override
    public void loadStatuses(Context context, StatusTimeSlotCallback callback) {
        ScheduleRepository.getInstance(context).fetchStatusesAndTimeSlots(callback);
    }

    @Override
    public void saveStatus(Context context, MatchingStatus status, final ScheduleActionCallback callback) {
        ScheduleRepository repository = ScheduleRepository.getInstance(context);
        // A null or empty id means a new status, so it is added; any other id means the repository
        // updates the status with that id. For example, an id of "" leads to saveStatus.
        if (status.getId() == null || status.getId().isEmpty()) {
            repository.saveStatus(status, new StatusSaveCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(boolean success, String errorMsg) {
                    // Both values are passed on unchanged, so the caller gets the same kind of
                    // failure whether an add or an update failed.
                    callback.onFailure(success, errorMsg);
                }
            });
        } else {
            repository.updateStatus(status, new StatusUpdateCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(boolean success, String errorMsg) {
                    callback.onFailure(success, errorMsg);
                }
            });
        }
    }

    @Override
    public void removeStatus(Context context, MatchingStatus status, final ScheduleActionCallback callback) {
        ScheduleRepository.getInstance(context).removeStatus(status, new StatusRemoveCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(boolean success, String errorMsg) {
                callback.onFailure(success, errorMsg);
            }
        });
    }
}
