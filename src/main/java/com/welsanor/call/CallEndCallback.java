/*
 * Passes the voicemail count refreshed after a voicemail call ends to LinphoneManager's broadcast,
 * using the listener's manager.
 */
package com.welsanor.call;

import unnamed.NotificationCountHelper;

public class CallEndCallback implements NotificationCountHelper.Callback {

    private final CallCoreListener listener;

    public CallEndCallback(CallCoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCountUpdated(int result) {
        LinphoneManager.broadcastVoicemailCountFor(listener.manager, result);
    }
}
