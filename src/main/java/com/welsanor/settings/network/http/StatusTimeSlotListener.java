package com.welsanor.settings.network.http;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MatchingStatus;
import unnamed.TimeSlot2;

/**
 * Listener class for receiving callbacks for successful responses
 */
public final class StatusTimeSlotListener extends SettingsRequest.ResponseListener {
    /**
     * May be null. The response is then still parsed, but nothing is reported and userNumber is
     * not read.
     */
    private TimeSlotSettingsClient.TimeSlotCallback callback;

    public StatusTimeSlotListener(SettingsRequest.SettingsAction action, TimeSlotSettingsClient.TimeSlotCallback callback) {
        super(action);
        this.callback = callback;
    }

    /**
     * Called when the response was successful
     */
    @Override
    public void onResponse(JSONObject response) {
        try {
            // Base handling runs before any parsing.
            super.onResponse(response);

            TimeSlotSettingsClient client = TimeSlotSettingsClient.INSTANCE;

            JSONArray numberStatusArray = response.getJSONArray("numberStatusList");
            HashMap<String, MatchingStatus> statuses = client.parseNumberStatusMap(numberStatusArray);

            JSONArray timeSlotArray = response.getJSONArray("viewableTimeSlots");
            HashMap<String, TimeSlot2> timeSlots = client.parseTimeSlotMap(timeSlotArray, statuses);

            // userNumber is read only when there is someone to report to. If it is missing, that
            // aborts only after both maps were built.
            if (callback != null) {
                JSONObject userNumberObject = response.getJSONObject("userNumber");
                String id = client.readNumberId(userNumberObject);
                callback.onSuccess(statuses, timeSlots, id);
            }
        } catch (JSONException e) {
            // JSON errors are not routed to onError. They propagate out of onResponse unchecked, so the
            // callback never hears of a malformed response.
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
