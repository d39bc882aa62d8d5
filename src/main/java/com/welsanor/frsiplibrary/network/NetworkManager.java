/*
 * Reads the current data connection from NetworkUtils into one of three int codes and broadcasts a
 * change inside the app. The broadcast carries no extras, so a receiver calls getConnectionType
 * itself to learn the new type.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import unnamed.NetworkUtils;

/**
 * The kind of data connection the app is on, as the screens show it. A change is told to the
 * app's screens through {@link #NETWORK_CHANGE}.
 */
public final class NetworkManager {

    public static final String NETWORK_CHANGE = "com.welsanor.frsiplibrary.network.NetworkManager.NETWORK_CHANGE";

    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private NetworkManager() {
    }

    /**
     * TYPE_WIFI or TYPE_MOBILE for a connection that carries data, TYPE_NONE without one.
     */
    public static int getConnectionType(Context context) {
        // Wi-Fi is checked first, so a device with both Wi-Fi and mobile data reports TYPE_WIFI.
        if (NetworkUtils.isWifiConnected(context)) {
            return TYPE_WIFI;
        }
        if (NetworkUtils.isMobileConnected(context)) {
            return TYPE_MOBILE;
        }
        return TYPE_NONE;
    }

    public static int getNetworkType(Context context) {
        return getConnectionType(context);
    }

    /** Tells the screens that the network changed. */
    public static void notifyNetworkChange(Context context) {
        // Only receivers registered with LocalBroadcastManager in this process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NETWORK_CHANGE));
    }
}
