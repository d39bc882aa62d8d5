package com.welsanor.messaging.common;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.UUID;

import unnamed.RequestManager;

/**
 * The messaging module's process-wide state: the application context, the request queue the
 * messaging requests go through, new message ids, and per-conversation notification switches.
 */
public final class Messaging {

    public static final String GET_MESSAGES_BROADCAST = "com.welsanor.messaging.common.Messaging.GET_MESSAGES_BROADCAST";
    private static final String NOTIFICATION_KEY = "com.welsanor.messaging.common.Messaging.NOTIFICATION_ENABLED.";
    private static final Messaging instance = new Messaging();

    public Context context;
    private RequestManager requestManager;

    private Messaging() {
    }

    public static Messaging getInstance() {
        return instance;
    }

    public void setApplication(Application application) {
        this.context = application;
    }

    /**
     * The queue registered last, or the app's queue once a context is known.
     */
    public RequestManager getRequestManager() {
        if (requestManager == null && context != null) {
            requestManager = RequestManager.getInstance(context);
        }
        return requestManager;
    }

    public RequestManager getRequestQueue() {
        return getRequestManager();
    }

    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public void registerRequestManager(RequestManager requestManager) {
        setRequestManager(requestManager);
    }

    /**
     * Id of an XMPP stanza; unique across devices.
     */
    public String generateStanzaId(Context context) {
        return UUID.randomUUID().toString();
    }

    /**
     * Id of a chat message, the same on every device that shows it.
     */
    public String generateMessageId(Context context) {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String generateMsgUniqueId(Context context) {
        return generateMessageId(context);
    }

    private static String notificationKey(String id, String serverName) {
        return NOTIFICATION_KEY + id + (serverName == null || serverName.isEmpty() ? "" : "@" + serverName);
    }

    /**
     * Notifications of a conversation are on until the user turns them off.
     */
    public static boolean isNotificationEnabled(Context context, String id, String serverName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(notificationKey(id, serverName), true);
    }

    public static void setNotificationEnabled(Context context, String id, String serverName, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(notificationKey(id, serverName), enabled).apply();
    }
}
