/*
 * Creates telecom connections on request for SIP calls that already exist in the engine, matched
 * through the Call-ID put in the request's extras. Incoming requests produce a ringing connection
 * and outgoing ones an active connection. Each connection created is added to LinphoneManager's
 * sipAccounts.
 */
package com.welsanor.call;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.linphone.core.Call;

import unnamed.Logger;
import unnamed.SipAccount;

/**
 * Hands the app's SIP calls to Android's telecom as self-managed connections, so the system knows
 * of them (car kits, Bluetooth buttons, other calling apps). LinphoneManager keeps the
 * connections, by SIP Call-ID, in its sipAccounts.
 */
public class TelecomConnectionService extends ConnectionService {

    /**
     * Both directions go through this method. A missing manager, extras bundle or Call-ID, or no
     * call with that ID, all give a failed connection with cause ERROR.
     */
    private static Connection connect(ConnectionRequest request, String extrasKey, boolean incoming) {
        LinphoneManager manager = LinphoneManager.getInstance();
        // The Call-ID and display name sit in a nested bundle under the direction's extras key,
        // not directly in the request extras.
        Bundle extras = request.getExtras() == null ? null : request.getExtras().getBundle(extrasKey);
        String callId = extras == null ? null : extras.getString("Call-ID");
        Call call = manager == null || callId == null ? null : CallActions.findCallById(LinphoneManager.getCoreFor(manager), callId);
        if (call == null) {
            Logger.w("[Telecom Connection Service] no SIP call for Call-ID %s", callId);
            return Connection.createFailedConnection(new android.telecom.DisconnectCause(android.telecom.DisconnectCause.ERROR));
        }
        SipAccount connection = new SipAccount(callId, call);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        // extras is known to be non-null here because callId came from it, though DisplayName
        // itself may be absent.
        connection.setCallerDisplayName(extras.getString("DisplayName"), TelecomManager.PRESENTATION_ALLOWED);
        // The SIP call already exists, so an outgoing connection is marked active at once instead
        // of dialling.
        if (incoming) {
            connection.setRinging();
        } else {
            connection.setActive();
        }
        manager.sipAccounts.add(connection);
        return connection;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        return connect(request, TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, true);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        return connect(request, TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, false);
    }
}
