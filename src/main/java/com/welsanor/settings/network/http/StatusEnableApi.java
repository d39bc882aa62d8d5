/*
 * Posts a status id to make that status current, or posts DisableStatus with no parameters to end
 * that. Both report only the success flag.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes one status the user's current status regardless of the schedule, or ends that, so the
 * schedule decides again.
 */
public final class StatusEnableApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    private StatusEnableApi() {
    }

    public static void enable(Context context, String statusId, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        // This is the same key ScheduleStatusDeleteApi uses for the status id.
        params.put("number_status_id", statusId);
        SettingsRequest.send(context, SettingsRequest.SettingsAction.EnableStatus, params, callback);
    }

    public static void disable(Context context, Callback callback) {
        SettingsRequest.send(context, SettingsRequest.SettingsAction.DisableStatus,
                Collections.<String, String>emptyMap(), callback);
    }
}
