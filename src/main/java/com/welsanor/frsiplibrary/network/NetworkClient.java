/*
 * Sends one acknowledgement: the username, the announcement id and the device id go as form fields
 * in a POST to "post/announcement/acknowledge" through the shared RequestManager. The answer
 * reaches ResponseCallback: onSuccess only when the JSON holds "success" true, and onFailure for
 * any other answer and for every network or parse error.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;

import com.android.volley.Request;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import unnamed.Logger;
import unnamed.RequestManager;

/**
 * Tells the server that the user acknowledged an announcement on this device.
 */
public final class NetworkClient {

    public interface ResponseCallback {
        void onFailure();

        void onSuccess(JSONObject response);
    }

    private NetworkClient() {
    }

    public static void acknowledgeAnnouncement(Context context, String username, String announcementId,
                                               String deviceId, final ResponseCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("id", announcementId);
        params.put("device_id", deviceId);
        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.add(new FrsipRequest(requestManager, Request.Method.POST,
                FrsipRequest.getBaseUrl(context) + "post/announcement/acknowledge", params,
                response -> {
                    // A missing "success" key counts as false, and so does an empty body, which
                    // FrsipRequest parses into an empty object.
                    if (response.optBoolean("success")) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFailure();
                    }
                },
                error -> {
                    Logger.error("acknowledgeAnnouncement failed: %s", error.toString());
                    // The error itself is only logged; the callback gets no detail.
                    callback.onFailure();
                }));
    }
}
