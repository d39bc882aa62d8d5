/*
 * On ACTION_SCREEN_ON, and only when the engine exists, asks the core to refresh all its
 * registrations. Any other action delivered to it is ignored.
 */
package com.welsanor.call.broadcast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsanor.call.LinphoneManager;

import org.linphone.core.Core;

/**
 * When the screen comes on, renews the SIP registrations, which may have lapsed while the phone
 * slept.
 */
public class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core != null && Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            core.refreshRegisters();
        }
    }
}
