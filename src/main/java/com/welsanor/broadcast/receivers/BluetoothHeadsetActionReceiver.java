/*
 * Reacts to Bluetooth broadcasts by choosing where call audio goes, but only while a call manager
 * exists and the app either has push-to-talk enabled or at least one active call. Of the
 * broadcasts it may receive, only A2DP connection-state changes move audio; any other action is
 * logged and then dropped.
 */
package com.welsanor.broadcast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsanor.call.CallActions;
import com.welsanor.call.LinphoneManager;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.AudioRouter;
import unnamed.DeviceUtils;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger;

/**
 * Class to handle switching audio between internal speaker and BT headset.
 */
public final class BluetoothHeadsetActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Logger.log("Bluetooth connected received");
        LinphoneManager manager = LinphoneManager.getInstance();
        Core core = LinphoneManager.getCoreIfAvailable();


        if (manager != null) {
            if (!DeviceUtils.isPttEnabled(context) && CallActions.getActiveCalls(core).size() <= 0) {
                Logger.log("Bluetooth connected but app has neither have PTT nor ongoing calls. ignoring.");
            } else {
                Logger.log("Bluetooth connected. Routing audio to BT headset");
                if (Intrinsics.areEqual(intent.getAction(), "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
                    // A missing extra reads as 0, so it takes the disconnect branch; 2 is
                    // Android's connected state and routes to the headset, while any other value
                    // does nothing.
                    int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);

                    if (state != 0) {
                        if (state == 2) {
                            AudioRouter.Companion.routeAudioToBluetoothOrEarpiece(null, false);
                        }
                    } else {
                        Call currentCall = core.getCurrentCall();
                        if (currentCall != null) {
                            // Grouped as (video and no conference) or paused: a one-to-one video
                            // call or a paused manager goes to the speaker, so a paused audio-only
                            // call also goes to the speaker.
                            if (currentCall.getCurrentParams().isVideoEnabled() && currentCall.getConference() == null || manager.paused) {
                                AudioRouter.Companion.routeAudioToSpeaker(currentCall, false);
                                return;
                            }

                            AudioRouter.Companion.routeAudioToBluetoothOrEarpiece(currentCall, false);
                            return;
                        }

                        // With no current call, audio goes back to the speaker.
                        AudioRouter.Companion.routeAudioToSpeaker(null, false);
                        return;
                    }
                }
            }
        }

    }
}
