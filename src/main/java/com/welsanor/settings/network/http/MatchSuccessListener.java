/*
 * Handles a successful reply to the time slot and status match request by reading its boolean
 * "success" field and reporting to the MatchCallback. True calls onSuccess, and false calls
 * onError with isForbidden false. The base listener's onResponse runs before the field is read.
 */
package com.welsanor.settings.network.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener for successful matches between a time slot and matching status
 */
public final class MatchSuccessListener extends SettingsRequest.ResponseListener {
    private TimeSlotStatusMatcher.MatchCallback callback;

    public MatchSuccessListener(SettingsRequest.SettingsAction action, TimeSlotStatusMatcher.MatchCallback callback) {
        super(action);
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            super.onResponse(response);

            // A missing or non-boolean "success" field throws JSONException, which is rethrown
            // unchecked, so neither callback method is called.
            if (response.getBoolean("success")) {
                TimeSlotStatusMatcher.MatchCallback callback = this.callback;
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                TimeSlotStatusMatcher.MatchCallback callback = this.callback;
                if (callback != null) {
                    callback.onError(false, "success != true");
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the original checked exception is thrown
        // unchanged. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
