package com.welsanor.call;

import android.media.MediaPlayer;
import android.media.Ringtone;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

/**
 * Here you can define a series of listener to listen to specific events from your linphone sip stack object.
 */

public interface LinphoneListener {

    /**
     * Aggregate listener: implementers receive global state, call state and call events, plus
     * media player, core readiness, failed invite and registration callbacks, and supply the ringtone.
     */
    interface CoreListener extends GlobalStateListener, CallStateListener, CallEventListener {
        void onMediaPlayerReady(MediaPlayer mediaPlayer);

        void onCoreReady();

        void onInviteFailed();

        void onProxyRegistered(ProxyConfig proxyConfig, RegistrationState registrationState, String message);

        Ringtone getRingtone();
    }

    interface CallEventListener extends LinphoneListener {
        void onCallEvent(Call call, boolean incoming, String logId);
    }

    interface GlobalStateListener extends LinphoneListener {
        void onGlobalStateChanged(GlobalState globalState, String message);
    }

    interface CallStateListener extends LinphoneListener {
        void onCallStateChanged2(Call call, Call.State state, String message);
    }


    interface RegistrationListener extends LinphoneListener {
        void onRegistrationStateChanged(ProxyConfig proxyConfig, RegistrationState state);
    }

    /**
     * Unlike the other nested interfaces, this one does not extend LinphoneListener.
     */
    interface InfoListener {
        void onInfoReceived(Core lc, Call call, InfoMessage msg);
    }

}
