package com.welsanor.messaging.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welsanor.messaging.util.XmppConnectionUtils;

import unnamed.Logger;

/**
 * Reconnects the chat when the device gets a network back.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) {
            Logger.info("Network lost");
            return;
        }
        Logger.info("Network available, connecting the chat");
        // Connecting blocks, so it runs off the main thread.
        new Thread(() -> XmppConnectionUtils.getInstance(context).connect()).start();
    }
}
