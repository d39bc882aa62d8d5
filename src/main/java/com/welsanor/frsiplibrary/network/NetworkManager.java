package com.welsanor.frsiplibrary.network;

import android.content.Context;

import unnamed.NetworkUtils;

/**
 * The kind of data connection the app is on, as the screens show it.
 */
public final class NetworkManager {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private NetworkManager() {
    }

    /**
     * TYPE_WIFI or TYPE_MOBILE for a connection that carries data, TYPE_NONE without one.
     */
    public static int getConnectionType(Context context) {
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
}
