/*
 * Posts the whole serialised status under UpdateStatus; unlike ScheduleStatusApi.save, it sends no
 * user id.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.MatchingStatus;

/**
 * Changes a number status: name, description and steps.
 */
public final class ScheduleStatusUpdateApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    private ScheduleStatusUpdateApi() {
    }

    /**
     * Sends the whole status; the server finds it by its id ("value").
     */
    public static void update(Context context, MatchingStatus status, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("number_status", toJson(status));
        SettingsRequest.send(context, SettingsRequest.SettingsAction.UpdateStatus, params, callback);
    }

    /**
     * This is the same conversion as in ScheduleStatusApi: a JSONException becomes an
     * IllegalArgumentException thrown to the caller, and nothing is sent.
     */
    private static String toJson(MatchingStatus status) {
        try {
            return status.toJson().toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
