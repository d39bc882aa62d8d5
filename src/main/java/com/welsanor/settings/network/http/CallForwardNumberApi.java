/*
 * Reads the numbering id with a GET that takes no parameters and passes either the id or the
 * failure to the caller.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches the user's numbering id, the id that call forwarding is set under.
 */
public final class CallForwardNumberApi {

    public interface Callback {
        void onNumberIdLoaded(String numberId);

        void onFailure(boolean forbidden, String errorMsg);
    }

    private CallForwardNumberApi() {
    }

    public static void fetch(Context context, final Callback callback) {
        SettingsRequest.send(context, SettingsRequest.SettingsAction.GetCallForwardNumber, null, null,
                new SettingsRequest.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response) throws org.json.JSONException {
                        // getString throws when "number_id" is missing; SettingsRequest.send
                        // catches that and calls onFailure with forbidden false and the parse
                        // message, so onNumberIdLoaded is not called in that case.
                        callback.onNumberIdLoaded(response.getString("number_id"));
                    }

                    @Override
                    public void onFailure(boolean forbidden, String errorMsg) {
                        callback.onFailure(forbidden, errorMsg);
                    }
                });
    }
}
