/*
 * Turns each incoming FCM message into a string map and passes it to a push helper the subclass
 * creates for that message. A new token is forwarded to the server only while AppSettings reports
 * a signed-in user.
 */
package com.welsanor.frsiplibrary.fcm;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.PushActionBase;

/**
 * Receives the app's FCM pushes: each message's data goes to the push helper the subclass makes
 * (a message that only carries a notification is shown as a text); a new token is sent to the
 * server while a user is signed in.
 */
public abstract class FrsipFirebaseMessagingService extends FirebaseMessagingService {

    public abstract PushActionBase createMessagingHelper();

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Copied into a new map so the notification body can be added without changing the
        // message's own data.
        Map<String, String> data = new HashMap<>(remoteMessage.getData());
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // The body is stored under "message" only when the message carries no data at all, so data
        // pushes reach the helper unchanged.
        if (data.isEmpty() && notification != null && notification.getBody() != null) {
            data.put("message", notification.getBody());
        }
        Logger.debug("FCM message from %s: %s", remoteMessage.getFrom(), data.keySet());
        createMessagingHelper().handleMessage(data);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Logger.debug("new FCM token");
        if (AppSettings.isLoggedIn(this)) {
            // While no one is signed in, the new token is not sent from here.
            FirebaseHelper.Companion.sendTokenToServer(this, token);
        }
    }
}
