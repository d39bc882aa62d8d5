/*
 * Reads the forwarding target for one extension and hands it to the caller, passing the shared
 * request's failures on to this class's own callback.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Fetches the number an extension's calls are forwarded to ("" when none).
 */
public final class CallForwardFetchApi {

    public interface Callback {
        void onCallForwardLoaded(String callForward);

        void onFailure(boolean forbidden, String errorMsg);
    }

    private CallForwardFetchApi() {
    }

    public static void fetch(Context context, String userExtension, final Callback callback) {
        // The extension goes in the query string, not the body, because GetCallForward is sent as
        // a GET.
        SettingsRequest.send(context, SettingsRequest.SettingsAction.GetCallForward, null,
                Collections.singletonMap("extension", userExtension), new SettingsRequest.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response without "call_forward" yields "", the same value the caller
                        // gets when nothing is forwarded.
                        callback.onCallForwardLoaded(response.optString("call_forward", ""));
                    }

                    @Override
                    public void onFailure(boolean forbidden, String errorMsg) {
                        callback.onFailure(forbidden, errorMsg);
                    }
                });
    }
}
