/*
 * Posts the override id under the RemoveOverride action; its path begins "delete/", but the HTTP
 * method is POST.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Removes an override, so it no longer appears in the schedule.
 */
public final class ScheduleOverrideRemoveApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    private ScheduleOverrideRemoveApi() {
    }

    public static void remove(Context context, String overrideId, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("override_id", overrideId);
        SettingsRequest.send(context, SettingsRequest.SettingsAction.RemoveOverride, params, callback);
    }
}
