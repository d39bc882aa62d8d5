/*
 * Posts a time slot as JSON text under the user's id, choosing the JSON form by whether the slot
 * has an id yet.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.TimeSlot2;

/**
 * Adds a time slot for the user.
 */
public final class ScheduleTimeSlotApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    private ScheduleTimeSlotApi() {
    }

    /**
     * A slot not yet known to the server (empty id) goes without its "id" key.
     */
    public static void save(Context context, String userId, TimeSlot2 timeSlot, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("user_id", userId);
        try {
            // A null id is treated like an empty one, so both use toJsonNoId. A serialisation
            // error is rethrown as IllegalArgumentException before the request is queued.
            params.put("time_slot", (timeSlot.getId() == null || timeSlot.getId().isEmpty()
                    ? timeSlot.toJsonNoId() : timeSlot.toJson()).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        SettingsRequest.send(context, SettingsRequest.SettingsAction.SaveTimeSlot, params, callback);
    }
}
