/*
 * Adapts the screens' TimeslotStore calls to the ScheduleRepository taken per call from the
 * context. Each write wraps the caller's ScheduleActionCallback in the repository's own callback
 * type and forwards success, or the failure's flag and message, unchanged. A slot without an id is
 * saved as new, one with an id is bound; status saves go to StatusStoreImpl.
 */
package unnamed;

import android.content.Context;

import com.welsanor.settings.timeslot.TimeslotStore;

import java.util.List;

/**
 * TimeslotStore over the user's ScheduleRepository.
 */
public class TimeslotStoreImpl implements TimeslotStore {

    public static TimeslotStoreImpl newInstance() {
        return new TimeslotStoreImpl();
    }

    @Override
    public void loadTimeSlots(Context context, StatusTimeSlotCallback callback) {
        // The caller's callback goes to the repository as is.
        ScheduleRepository.getInstance(context).fetchStatusesAndTimeSlots(callback);
    }

    @Override
    public void saveTimeSlot(Context context, TimeSlot2 timeSlot, final ScheduleActionCallback callback) {
        ScheduleRepository repository = ScheduleRepository.getInstance(context);
        // A null and an empty id both mean a new slot.
        if (timeSlot.getId() == null || timeSlot.getId().isEmpty()) {
            repository.saveTimeSlot(timeSlot, new TimeSlotSaveCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(boolean success, String errorMsg) {
                    callback.onFailure(success, errorMsg);
                }
            });
        } else {
            repository.bindTimeSlot(timeSlot, true, new TimeSlotUpdateCallback() {
                @Override
                public void onUpdated(boolean unchanged) {
                    // The unchanged flag is dropped: the caller hears onSuccess whether or not
                    // anything changed.
                    callback.onSuccess();
                }

                @Override
                public void onFailure(boolean success, String errorMsg) {
                    // The failure's flag and message pass through untouched.
                    callback.onFailure(success, errorMsg);
                }
            });
        }
    }

    @Override
    public void removeTimeSlot(Context context, TimeSlot2 timeSlot, final ScheduleActionCallback callback) {
        ScheduleRepository.getInstance(context).removeTimeSlot(timeSlot, new TimeSlotRemoveCallback() {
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

    @Override
    public void saveOrder(Context context, List<TimeSlot2> timeSlots, final ScheduleActionCallback callback) {
        // The list goes to saveTimeSlots in the order the caller gives it.
        ScheduleRepository.getInstance(context).saveTimeSlots(timeSlots, new TimeSlotOrderCallback() {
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

    @Override
    public void saveStatus(Context context, MatchingStatus status, ScheduleActionCallback callback) {
        // Status saves go through a new StatusStoreImpl with the same callback.
        StatusStoreImpl.newInstance().saveStatus(context, status, callback);
    }
}
