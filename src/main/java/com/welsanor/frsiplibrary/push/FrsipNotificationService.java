/*
 * Runs as a started Android service that holds one notification web socket for as long as someone
 * is signed in. onCreate builds the socket adapter and hands it to the subclass. Each start
 * command checks the login and connects only when the adapter is not already connected, and
 * onDestroy disconnects it.
 */
package com.welsanor.frsiplibrary.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import okhttp3.Request;

import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.NotificationWebSocketAdapter;
import unnamed.RequestManager;

/**
 * Keeps the server's notification web socket open while a user is signed in, so pushes reach the
 * app without FCM. The subclass gives the socket the app's services (registerWebSocketAdapter).
 */
public abstract class FrsipNotificationService extends Service {

    private static final String WEB_SOCKET_PATH = "ws/notifications";

    private NotificationWebSocketAdapter webSocketAdapter;

    public abstract void registerWebSocketAdapter(NotificationWebSocketAdapter webSocketAdapter);

    @Override
    public void onCreate() {
        super.onCreate();
        webSocketAdapter = new NotificationWebSocketAdapter(this);
        registerWebSocketAdapter(webSocketAdapter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!AppSettings.isLoggedIn(this)) {
            Logger.info("notification service: nobody signed in, stopping");
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating the service after it stops itself
            // with nobody signed in.
            return START_NOT_STICKY;
        }
        if (!webSocketAdapter.isConnected()) {
            webSocketAdapter.connect(buildRequest());
        }
        // START_STICKY asks the system to recreate the service if it is killed, and the next
        // onStartCommand then reconnects.
        return START_STICKY;
    }

    /**
     * The web socket's address is the API's, on ws(s), with the app's headers.
     */
    public Request buildRequest() {
        // replaceFirst turns a leading "https" into "wss" and "http" into "ws"; WEB_SOCKET_PATH is
        // appended with no separator added.
        String url = RequestManager.getAddress(this).replaceFirst("^http", "ws") + WEB_SOCKET_PATH;
        return new Request.Builder()
                .url(url)
                .header("User-Agent", RequestManager.getUserAgent(this))
                .header("X-frSIP-App-Token", RequestManager.getInstance(this).getAppToken())
                .build();
    }

    @Override
    public void onDestroy() {
        webSocketAdapter.disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
}
