/*
 * Reacts to connectivity broadcasts. Every broadcast first tells NetworkManager of the change;
 * then the active network is checked, and only when one is connected does a chat connection start
 * on a new thread.
 */
package com.welsanor.messaging.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welsanor.frsiplibrary.network.NetworkManager;
import com.welsanor.messaging.util.XmppConnectionUtils;

import unnamed.Logger;

/**
 * Tells the screens of a change of network and reconnects the chat when the device gets a network
 * back.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        NetworkManager.notifyNetworkChange(context);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, or a network not yet connected all
        // count as lost, and nothing is reconnected then.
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
