/*
 * Posts the device's push token, user and settings to the server. On success, it stores the status
 * the server returned in the default shared preferences. The getters read that stored value, which
 * is 0 before any registration and after clear, which DeviceRegistrationRequest calls once the
 * device is unregistered.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import unnamed.Logger;
import unnamed.RequestManager;

/**
 * Registers this device's push token with the server and keeps the registration status the
 * server answered (1 = registered, 0 = not registered).
 */
public final class ApiClient {

    private static final String PREF_REGISTRATION_STATUS = "com.welsanor.frsiplibrary.network.ApiClient.REGISTRATION_STATUS";

    public interface ApiCallback {
        void onSuccess();

        void onFailure(String message);
    }

    private ApiClient() {
    }

    public static void registerPushToken(final Context context, String username, String deviceName, String token,
                                         boolean isFcm, boolean enabled, final ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("device_name", deviceName);
        params.put("token", token);
        // The flags are sent as strings. For example, an enabled FCM token sends type=fcm and
        // enabled=1.
        params.put("type", isFcm ? "fcm" : "local");
        params.put("enabled", enabled ? "1" : "0");
        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.add(new FrsipRequest(requestManager, Request.Method.POST,
                FrsipRequest.getBaseUrl(context) + "post/device/register", params,
                response -> {
                    if (response.optBoolean("success")) {
                        // A success without a status field stores 1.
                        setRegistrationStatus(context, response.optInt("status", 1));
                        callback.onSuccess();
                    } else {
                        // optString gives an empty message when the server sends no error field.
                        callback.onFailure(response.optString("error"));
                    }
                },
                error -> {
                    Logger.error("registerPushToken failed: %s", error.toString());
                    // String.valueOf turns a null message into the text "null" instead of passing
                    // null to the callback.
                    callback.onFailure(String.valueOf(error.getMessage()));
                }));
    }

    private static void setRegistrationStatus(Context context, int status) {
        // apply writes to disk asynchronously, while the getters see the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_REGISTRATION_STATUS, status).apply();
    }

    public static int getDeviceRegistrationStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_REGISTRATION_STATUS, 0);
    }

    public static int getRegistrationResult(Context context) {
        // Returns the same stored value as getDeviceRegistrationStatus.
        return getDeviceRegistrationStatus(context);
    }

    public static int getRegisterStatus(Context context) {
        return getDeviceRegistrationStatus(context);
    }

    public static void clear(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_REGISTRATION_STATUS).apply();
    }
}
