/*
 * Serialises a MatchingStatus to JSON text and posts it, with the user's id, as a new status.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.MatchingStatus;

/**
 * Adds a number status for the user.
 */
public final class ScheduleStatusApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    private ScheduleStatusApi() {
    }

    /**
     * Sends a new status with its steps under the user's id.
     */
    public static void save(Context context, String userId, MatchingStatus status, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("user_id", userId);
        params.put("number_status", toJson(status));
        SettingsRequest.send(context, SettingsRequest.SettingsAction.SaveStatus, params, callback);
    }

    /**
     * A status that fails to serialise throws IllegalArgumentException in the caller's thread
     * before any request is queued, so the callback is not called.
     */
    private static String toJson(MatchingStatus status) {
        try {
            return status.toJson().toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
