/*
 * Loads the user settings with a GET, and updates them with a POST of the username and the
 * forwarding flag. Both responses go through wrap, which reads "call_forward_enabled" into one
 * boolean for the callback.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes the user's numbering settings on the server; today the one that says whether
 * the user may forward calls ("call_forward_enabled").
 */
public final class UserSettingsApi {

    public interface ContactsLocalSyncer {
        /**
         * @param success the "call_forward_enabled" setting the server holds
         */
        void onResult(boolean success);

        void onFailure(boolean forbidden, String errorMsg);
    }

    private UserSettingsApi() {
    }

    public static void load(Context context, final ContactsLocalSyncer callback) {
        SettingsRequest.send(context, SettingsRequest.SettingsAction.GetUserSettings, null, null, wrap(callback));
    }

    public static void update(Context context, String username, boolean enabled, ContactsLocalSyncer callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("username", username);
        // The flag is sent as "1" or "0", the string form that wrap reads back as true or false.
        params.put("call_forward_enabled", enabled ? "1" : "0");
        SettingsRequest.send(context, SettingsRequest.SettingsAction.UpdateUserSettings, params, null, wrap(callback));
    }

    private static SettingsRequest.ResponseCallback wrap(final ContactsLocalSyncer callback) {
        return new SettingsRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // The server value counts as true when it is the string "1" or a boolean true; a
                // missing key reads as "0" and false. After update, the callback gets the value
                // from the server's response, not the enabled argument.
                callback.onResult("1".equals(response.optString("call_forward_enabled", "0"))
                        || response.optBoolean("call_forward_enabled", false));
            }

            @Override
            public void onFailure(boolean forbidden, String errorMsg) {
                callback.onFailure(forbidden, errorMsg);
            }
        };
    }
}
