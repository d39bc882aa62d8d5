/*
 * Posts one status id under the DeleteStatus action and reports the outcome through the shared
 * success-only callback.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deletes a number status.
 */
public final class ScheduleStatusDeleteApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    private ScheduleStatusDeleteApi() {
    }

    /**
     * Only the status id is sent.
     */
    public static void delete(Context context, String statusId, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("number_status_id", statusId);
        SettingsRequest.send(context, SettingsRequest.SettingsAction.DeleteStatus, params, callback);
    }
}
