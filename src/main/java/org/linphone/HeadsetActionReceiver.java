/*
 * Reroutes the current call's audio when a wired headset plug broadcast arrives, and does nothing
 * without a core, without a current call, or for any other action.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsanor.call.LinphoneManager;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.AudioRouter;

/**
 * A wired headset plugged in during a call takes the call's audio; unplugged, the audio goes
 * back to the earpiece (or a Bluetooth headset).
 */
public class HeadsetActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Core core = LinphoneManager.getCoreIfAvailable();
        Call call = core != null ? core.getCurrentCall() : null;
        if (call == null || !Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return;
        }
        // The plug broadcast's state extra is 1 when plugged; a missing extra reads as 0 and is
        // treated as unplugged.
        if (intent.getIntExtra("state", 0) == 1) {
            AudioRouter.Companion.routeAudioToHeadset(call, false);
        } else {
            AudioRouter.Companion.routeAudioToBluetoothOrEarpiece(call, false);
        }
    }
}
