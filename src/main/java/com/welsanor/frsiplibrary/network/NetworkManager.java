package com.welsanor.frsiplibrary.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The device's network as the app shows it: none (0), Wi-Fi (1) or mobile data (2). A change is
 * told to the app's screens through {@link #NETWORK_CHANGE}.
 */
public final class NetworkManager {

    public static final String NETWORK_CHANGE = "com.welsanor.frsiplibrary.network.NetworkManager.NETWORK_CHANGE";

    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private NetworkManager() {
    }

    /** The kind of the connected network; ethernet counts as Wi-Fi. */
    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return TYPE_WIFI;
            default:
                return TYPE_MOBILE;
        }
    }

    /** As {@link #getNetworkType}: 0 when there is no connection. */
    public static int getConnectionType(Context context) {
        return getNetworkType(context);
    }

    /** Tells the screens that the network changed. */
    public static void notifyNetworkChange(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NETWORK_CHANGE));
    }
}
