/*
 * Posts the full JSON form of a time slot under UpdateTimeSlot and reports only success or
 * failure.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.TimeSlot2;

/**
 * Changes a time slot: name, description and the periods when it is available.
 */
public final class TimeSlotAvailabilityApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    private TimeSlotAvailabilityApi() {
    }

    public static void update(Context context, TimeSlot2 timeSlot, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        try {
            // Always uses toJson(), which includes the id, unlike ScheduleTimeSlotApi.save. A
            // serialisation error is thrown to the caller as IllegalArgumentException, and nothing
            // is sent.
            params.put("time_slot", timeSlot.toJson().toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        SettingsRequest.send(context, SettingsRequest.SettingsAction.UpdateTimeSlot, params, callback);
    }
}
