/*
 * Posts the username to "post/user/devices/logout" through the shared RequestManager and maps the
 * answer onto Callback. onSuccess runs only for "success" true; otherwise onError gets the
 * server's "error" text or a fallback, and a network failure gives the error's message.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;

import com.android.volley.Request;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.RequestManager;

/**
 * Signs the user out on every device: the server drops all the user's sessions and app tokens, so
 * each device (this one too) has to sign in again.
 */
public final class ProfileRefresher {

    public interface Callback {
        void onSuccess();

        void onError(String errorMsg);
    }

    private ProfileRefresher() {
    }

    public static void refresh(Context context, String username, final Callback callback) {
        RequestManager requestManager = RequestManager.getInstance(context);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("username", username);
        String url = FrsipRequest.getBaseUrl(context) + "post/user/devices/logout";
        requestManager.addRequest(new FrsipRequest(requestManager, Request.Method.POST, url, params, response -> {
            if (response.optBoolean("success", false)) {
                callback.onSuccess();
            } else {
                // Without an "error" key the text is the literal "success != true".
                callback.onError(response.optString("error", "success != true"));
            }
        }, error -> callback.onError(String.valueOf(error.getMessage() != null ? error.getMessage() : error))));
    }
}
