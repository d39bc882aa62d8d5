/*
 * Sends the forwarding target as one POST and reports only whether the server's success flag was
 * true.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Forwards the user's calls to a number, as an override of the schedule.
 */
public final class CallForwardApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    private CallForwardApi() {
    }

    /**
     * The id is the user's numbering id; an empty number turns forwarding off.
     */
    public static void setCallForwarding(Context context, String id, String number, Callback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        // The map keeps insertion order, so the form carries user_id before number.
        params.put("user_id", id);
        params.put("number", number);
        SettingsRequest.send(context, SettingsRequest.SettingsAction.SetCallForward, params, callback);
    }
}
