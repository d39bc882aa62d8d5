package com.welsanor.frsiplibrary.umeng;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.UmengMessageService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.PushMessageHandler;
import unnamed.JsonMapper;

/**
 * UMeng message service that forwards received push data to a message handler.
 */
public abstract class UmengMessagingService
    extends UmengMessageService {

    @Override
    public void onMessage(Context context, Intent intent) {
        // With no logged-in session, the message is dropped before its payload is parsed.
        if (!AppSettings.isLoggedIn(getBaseContext()))
        {
            return;
        }

        String message = intent.getStringExtra("body");
        Logger.log("Umeng message: " + message);

        // Only the nested body.custom object is forwarded. A missing key drops the message, and
        // a null map skips the handler.
        Map<String, String> incomingData;
        try {
            incomingData = JsonMapper.INSTANCE.toMap(new JSONObject(message).getJSONObject("body").getJSONObject("custom"));
        } catch (JSONException e) {
            Logger.error(e, "Umeng message without custom data");
            return;
        }
        Logger.log("Umeng data: " + incomingData);
        if (incomingData != null) {
            getMessageHandler().handleMessage(incomingData);
        }
    }

    public abstract PushMessageHandler getMessageHandler();
}
