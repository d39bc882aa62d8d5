/*
 * Bridges one SIP call to Android telecom. The constructor marks the connection self-managed, with
 * hold and mute capabilities. Each telecom callback first acts on the held Call, then reports the
 * new state back to telecom.
 */
package unnamed;

import android.telecom.Connection;
import android.telecom.DisconnectCause;

import com.welsanor.call.LinphoneManager;

import org.linphone.core.Call;
import org.linphone.core.Core;

/**
 * A SIP call as Android's telecom sees it (a self-managed connection), found by its SIP Call-ID.
 * Answering, rejecting, holding or hanging up in the system's call UI acts on the SIP call.
 */
public final class SipAccount extends Connection {
    private final String id;
    private final Call call;

    public SipAccount(String id, Call call) {
        this.id = id;
        this.call = call;
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
    }

    public String getId() {
        return id;
    }

    @Override
    public void onAnswer() {
        Core core = LinphoneManager.getCoreIfAvailable();
        // Without an available SIP core the call is not accepted, and the connection stays in its
        // current state.
        if (core != null) {
            LinphoneManager.getInstance().acceptCall(call, core.createCallParams(call));
            setActive();
        }
    }

    @Override
    public void onReject() {
        // Reject and disconnect both terminate the SIP call; only the cause reported to telecom
        // differs, REJECTED or LOCAL.
        call.terminate();
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
    }

    @Override
    public void onDisconnect() {
        call.terminate();
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
    }

    @Override
    public void onHold() {
        call.pause();
        setOnHold();
    }

    @Override
    public void onUnhold() {
        call.resume();
        setActive();
    }
}
