/*
 * Posts the override's id under the CancelOverride action and reports only the success flag,
 * through the shared ResultCallback.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ends an override early: the schedule goes back to its time slots from now on.
 */
public final class ScheduleOverrideCancelApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    private ScheduleOverrideCancelApi() {
    }

    public static void cancel(Context context, String overrideId, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        // Cancel and remove send the same single key and differ only in the action, and so in the
        // path.
        params.put("override_id", overrideId);
        SettingsRequest.send(context, SettingsRequest.SettingsAction.CancelOverride, params, callback);
    }
}
