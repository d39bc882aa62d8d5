package com.welsanor.settings.network.http;

import android.content.Context;

import com.android.volley.VolleyError;

import unnamed.RequestManager;

/**
 * Listener for failed matches between a time slot and matching status
 */
public final class MatchErrorListener extends SettingsRequest.ErrorHandler {
    private TimeSlotStatusMatcher.MatchCallback callback;

    public MatchErrorListener(Context context, RequestManager requestManager, SettingsRequest.SettingsAction action, TimeSlotStatusMatcher.MatchCallback callback) {
        super(context, requestManager, action);
        this.callback = callback;
    }

    @Override
    public void onError(VolleyError error) {
        // Base handling runs before the callback is told.
        super.onError(error);

        // A null error or a missing networkResponse counts as not forbidden. Only a status code of
        // 403 sets the flag.
        boolean isForbidden = error != null && error.networkResponse != null && error.networkResponse.statusCode == 403;

        if (callback != null) {
            String text;
            // Falls back to String.valueOf, which gives "null" for a null error and the error's
            // toString when it has no message.
            if (error == null || (text = error.getMessage()) == null) {
                text = String.valueOf(error);
            }
            callback.onError(isForbidden, text);
        }
    }
}
