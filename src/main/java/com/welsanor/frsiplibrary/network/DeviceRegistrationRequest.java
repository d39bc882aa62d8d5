/*
 * Posts the device id to the unregister endpoint and reports the outcome through
 * UnregisterCallback. A successful answer also clears the registration status that ApiClient
 * stored.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import unnamed.Logger;
import unnamed.RequestManager;

/**
 * Takes this device off the server's push registrations at sign-out.
 */
public final class DeviceRegistrationRequest {

    public interface UnregisterCallback {
        void onFailure(String message);

        void onSuccess();
    }

    private DeviceRegistrationRequest() {
    }

    /**
     * A refused app token is told to the listener before the callback hears of the failure.
     */
    public static void unregisterDevice(Context context, String deviceId,
                                        FrsipRequest.Callbacks.TokenExpiredListener tokenExpiredListener,
                                        UnregisterCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.add(new FrsipRequest(requestManager, Request.Method.POST,
                FrsipRequest.getBaseUrl(context) + "post/device/unregister", params,
                response -> {
                    if (response.optBoolean("success")) {
                        // The status is cleared before onSuccess, so the callback already reads 0
                        // from ApiClient.
                        ApiClient.clear(context);
                        callback.onSuccess();
                    } else {
                        // Failure here leaves ApiClient's stored status untouched.
                        callback.onFailure(response.optString("error"));
                    }
                },
                error -> {
                    Logger.error("unregisterDevice failed: %s", error.toString());
                    // Only an HTTP 401 answer counts as an expired token. A failure with no
                    // network response, such as a timeout, goes straight to onFailure.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        tokenExpiredListener.onTokenExpired();
                    }
                    callback.onFailure(String.valueOf(error.getMessage()));
                }));
    }
}
