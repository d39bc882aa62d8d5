package com.welsanor.frsiplibrary.umeng;

import android.content.Intent;

import com.umeng.message.UmengNotifyClickActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.PushActivityTracker;
import unnamed.Logger;
import unnamed.JsonMapper;

/**
 * Activity launched when an offline push notification is clicked.
 */
public abstract class FrsipOfflinePushActivity extends UmengNotifyClickActivity {

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        Logger.log("OfflinePushActivity -> onMessage");

        String message = intent.getStringExtra("body");

        PushActivityTracker.Companion.getInstance().register(this);

        // getJSONObject throws JSONException when "body" or "custom" is missing: such a push gets
        // the fallback notification.
        Map<String, String> offlineData;
        try {
            offlineData = JsonMapper.INSTANCE.toMap(new JSONObject(message).getJSONObject("body").getJSONObject("custom"));
        } catch (JSONException e) {
            Logger.error(e, "Offline push without custom data");
            offlineData = null;
        }
        Logger.log("Offline data: " + offlineData);

        // Both null and empty custom data get the generic fallback notification.
        boolean shouldShowFallbackNotification = offlineData == null || offlineData.isEmpty();

        if (shouldShowFallbackNotification) {
            showFallbackNotification();
        } else {
            // When no session is logged in, nothing is shown, but the activity still finishes.
            if (AppSettings.isLoggedIn(getBaseContext())) {
                String pushType = offlineData.get("fcmType");
                if (pushType != null) {
                    // Only "im" has its own handling. "call", unknown types and a missing type all
                    // get the fallback.
                    switch (pushType) {
                        case "im":
                            handleImPush(offlineData);
                            break;

                        case "call":
                            showFallbackNotification();
                            break;

                        default:
                            showFallbackNotification();
                            break;
                    }
                } else {
                    showFallbackNotification();
                }
            }
        }

        // Every path that returns normally reaches this, so the activity always closes after
        // dispatching.
        finish();
    }

    /**
     * Handles an instant-message push with the resolved offline data.
     * @param resolvedOfflineData
     */
    public abstract void handleImPush(Map<String, String> resolvedOfflineData);

    /**
     * Show a fallback notification when the push cannot be handled otherwise.
     */
    public abstract void showFallbackNotification();
}
