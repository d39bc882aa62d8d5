/*
 * Turns the slots into a JSON array of id and priority pairs and posts it as a single "priorities"
 * form value.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.TimeSlot2;

/**
 * Saves the order of the user's time slots: each slot's id with its priority, in the same keys the
 * status-and-time-slot response carries them ("time_slot_id", "time_slot_priority").
 */
public final class TimeSlotSaveApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    private TimeSlotSaveApi() {
    }

    public static void save(Context context, List<TimeSlot2> timeSlots, Callback callback) {
        JSONArray priorities = new JSONArray();
        try {
            for (TimeSlot2 timeSlot : timeSlots) {
                // The priority goes as a string, in list order. Slots with ids "a" and "b" and
                // priorities 1 and 2 give
                // [{"time_slot_id":"a","time_slot_priority":"1"},{"time_slot_id":"b","time_slot_priority":"2"}].
                // An empty list sends "[]".
                priorities.put(new JSONObject()
                        .put("time_slot_id", timeSlot.getId())
                        .put("time_slot_priority", String.valueOf(timeSlot.getPriority())));
            }
        } catch (JSONException e) {
            // Rethrown as IllegalArgumentException before the request is queued, so the callback
            // is not called.
            throw new IllegalArgumentException(e);
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("priorities", priorities.toString());
        SettingsRequest.send(context, SettingsRequest.SettingsAction.SaveTimeSlotPriorities, params, callback);
    }
}
