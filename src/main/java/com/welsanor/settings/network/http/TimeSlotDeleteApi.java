/*
 * Posts one time slot id under DeleteTimeSlot and reports the outcome through the shared
 * success-only callback.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deletes a time slot.
 */
public final class TimeSlotDeleteApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    private TimeSlotDeleteApi() {
    }

    /**
     * Only the slot id is sent.
     */
    public static void delete(Context context, String timeSlotId, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("time_slot_id", timeSlotId);
        SettingsRequest.send(context, SettingsRequest.SettingsAction.DeleteTimeSlot, params, callback);
    }
}
