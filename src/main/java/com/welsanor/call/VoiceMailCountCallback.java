/*
 * Passes the voicemail count parsed from a message-summary NOTIFY to LinphoneManager's broadcast,
 * using the listener's manager.
 */
package com.welsanor.call;

import unnamed.NotificationCountHelper;

public class VoiceMailCountCallback implements NotificationCountHelper.Callback {

    private final CallCoreListener listener;

    public VoiceMailCountCallback(CallCoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCountUpdated(int result) {
        LinphoneManager.broadcastVoicemailCountFor(listener.manager, result);
    }
}
