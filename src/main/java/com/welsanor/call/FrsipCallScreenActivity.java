/*
 * Base call screen. Subclasses supply the layout and the actual displays; this class decides which
 * call to show and when. onCreate picks a call, ringing first. onResume registers for engine
 * call-state events and re-checks the shown call, and onPause unregisters. Each event either
 * updates the shown call, switches to a new ringing or newly placed call, or falls back to
 * refreshCall. The fields call, showingIncoming and closing prevent needless redraws and make sure
 * closing happens only once; closeCallScreen also sets a static flag that the main screen reads
 * and clears.
 */
package com.welsanor.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welsanor.call.more.FrsipMoreCallsActivity;
import com.welsanor.call.service.FrsipCallService;

import org.linphone.core.Call;
import org.linphone.core.Core;

import java.util.List;

import unnamed.Logger;

/**
 * The call screen: follows the call it shows through the engine's state changes. A ringing call
 * is shown for answering; an answered, outgoing or held one with its controls. When the shown
 * call ends the screen moves to the next call, and when none is left it closes and asks the main
 * screen to return to the dialer.
 */
public abstract class FrsipCallScreenActivity extends CallActivity implements LinphoneListener.CallStateListener {

    public static final String EXTRA_VIDEO_ENABLED = "com.welsanor.call.FrsipCallScreenActivity.VIDEO_ENABLED";
    public static final String EXTRA_INCOMING = "com.welsanor.call.FrsipCallScreenActivity.INCOMING";
    public static final String EXTRA_OPEN_CALL_LIST = "com.welsanor.call.FrsipCallScreenActivity.OPEN_CALL_LIST";
    /**
     * Put on the intent to the main screen by closeCallScreen.
     */
    public static final String EXTRA_FROM_CALL = "com.welsanor.call.FrsipCallScreenActivity.FROM_CALL";

    /**
     * Set when the screen closed after the last call; the main screen then shows the dialer once.
     */
    private static boolean returnToDialer;

    /**
     * Null when the engine was not up in onCreate, in which case the screen finishes at once.
     */
    public Core core;
    /**
     * The call on the screen; null once none is left.
     */
    public Call call;
    /**
     * The call is shown for answering.
     */
    public boolean showingIncoming;
    /**
     * Read once from EXTRA_VIDEO_ENABLED and passed to every showOngoingCall.
     */
    public boolean videoEnabled;
    /**
     * Set once closeCallScreen starts. From then on, state events and refreshCall do nothing, and
     * onStop leaves the overlay alone.
     */
    public boolean closing;

    /**
     * The flag is static, so it outlives this finished activity. It stays true until
     * clearReturnToDialer.
     */
    public static boolean shouldReturnToDialer() {
        return returnToDialer;
    }

    public static void clearReturnToDialer() {
        returnToDialer = false;
    }

    /**
     * The screen the app returns to when the last call is gone.
     */
    public abstract Class<? extends Activity> getMainActivityClass();

    public abstract Class<? extends FrsipMoreCallsActivity> getMoreCallsActivityClass();

    /**
     * Lays the screen out; runs in onCreate before the call is shown.
     */
    public abstract void setupViews();

    /**
     * Shows a ringing call with the answer and decline choices.
     */
    public abstract void showIncomingCall(Call call);

    /**
     * Shows a call with its controls.
     */
    public abstract void showOngoingCall(Call call, boolean video);

    /**
     * The shown call changed state without changing screens.
     */
    public abstract void onShownCallChanged(Call call, Call.State state);

    /**
     * The screen gives up its call (the presenters stop).
     */
    public abstract void releaseCall();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoEnabled = getIntent().getBooleanExtra(EXTRA_VIDEO_ENABLED, false);
        core = LinphoneManager.getCoreIfAvailable();
        // setupViews runs even when the screen then finishes for lack of an engine or a call, so
        // it must not depend on a call being shown.
        setupViews();
        if (core == null) {
            Logger.warn("Call screen without an engine");
            finish();
            return;
        }
        // With no active call at all, the screen closes and the user goes to the dialer instead of
        // seeing an empty screen.
        Call first = pickCall();
        if (first == null) {
            closeCallScreen();
            return;
        }
        showCall(first);
        // The full-screen permission, where the build asks for it.
        scheduleFragmentVisible();
        if (getIntent().getBooleanExtra(EXTRA_OPEN_CALL_LIST, false)) {
            // The call list opens on top, and this screen stays underneath it.
            startActivity(new Intent(this, getMoreCallsActivityClass()));
        }
    }

    /**
     * The call to show: a ringing one first (it needs an answer), else the current one, else the
     * first not ended.
     */
    public final Call pickCall() {
        if (core == null) {
            return null;
        }
        // For example, with one call held and a second ringing, the ringing call is picked. With a
        // held call and a connected current call, the current one is picked. With only held calls,
        // the first in core order is picked.
        List<Call> calls = CallActions.getActiveCalls(core);
        for (Call candidate : calls) {
            if (CallManager.isCallIncoming(candidate)) {
                return candidate;
            }
        }
        Call current = core.getCurrentCall();
        if (current != null && !CallManager.isCallEnded(current)) {
            return current;
        }
        return calls.isEmpty() ? null : calls.get(0);
    }

    public final void showCall(Call next) {
        // The call is released only when it actually changes, so an unchanged call keeps its
        // presenters running.
        if (call != null && call != next) {
            releaseCall();
        }
        // A display is redrawn only when the call or its mode changes. Showing the same ringing
        // call again does nothing, and the same call moving from ringing to answered switches to
        // showOngoingCall.
        boolean wasIncoming = showingIncoming;
        Call previous = call;
        call = next;
        showingIncoming = CallManager.isCallIncoming(next);
        if (showingIncoming) {
            if (previous != next || !wasIncoming) {
                showIncomingCall(next);
            }
        } else if (previous != next || wasIncoming) {
            showOngoingCall(next, videoEnabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only while the screen is resumed. refreshCall right after catches up
        // on whatever changed in the background.
        LinphoneManager.addListener(this);
        refreshCall();
        // The service may not be bound yet. In that case onCallServiceConnected sends the same
        // notice once it connects.
        FrsipCallService service = getCallService();
        if (service != null) {
            service.onActivityResumed();
        }
    }

    @Override
    public void onCallServiceConnected() {
        super.onCallServiceConnected();
        // getCallService is dereferenced directly because the service has just connected.
        getCallService().onActivityResumed();
    }

    @Override
    public void onPause() {
        LinphoneManager.removeListener(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving with a call still going: the call stays reachable from a floating view.
        if (!closing && !isFinishing() && call != null && !CallManager.isCallEnded(call)) {
            stopOverlay();
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The floating view needs the permission to draw over other apps.
        scheduleFragmentHidden();
    }

    @Override
    public void onCallStateChanged2(Call changed, Call.State state, String message) {
        // Once closing, events are ignored so the finishing screen does not pick up another call.
        if (closing) {
            return;
        }
        // The shown call has moved on. If it was shown ringing and is no longer incoming, the
        // screen switches to the ongoing display; otherwise the subclass updates in place.
        if (changed == call && !CallManager.isCallEnded(changed)) {
            if (showingIncoming && !CallManager.isCallIncoming(changed)) {
                showCall(changed);
            } else {
                onShownCallChanged(changed, state);
            }
            return;
        }
        if (changed != call && CallManager.isCallIncoming(changed) && !showingIncoming) {
            // A second call rings: it is shown for answering.
            showCall(changed);
            return;
        }
        if (changed != call && state == Call.State.OutgoingInit && !showingIncoming) {
            // A call placed meanwhile (a consultation, a call from the dialer) takes the screen.
            showCall(changed);
            return;
        }
        // Anything else, including the shown call ending, goes through refreshCall: it keeps a
        // live call, or else shows the next call or closes.
        refreshCall();
    }

    /**
     * Shows the call to show now, or closes the screen when none is left.
     */
    public final void refreshCall() {
        if (closing || core == null) {
            return;
        }
        // A live shown call stays on screen even when pickCall would now prefer another call.
        if (call != null && !CallManager.isCallEnded(call)) {
            return;
        }
        Call next = pickCall();
        if (next == null) {
            closeCallScreen();
        } else {
            showCall(next);
        }
    }

    /**
     * The last call is gone: back to the main screen's dialer.
     */
    public void closeCallScreen() {
        // This guard stops a second end event from starting the main screen twice.
        if (closing) {
            return;
        }
        closing = true;
        // The call is released and cleared here, so onDestroy finds null and does not release it
        // again.
        if (call != null) {
            releaseCall();
            call = null;
        }
        returnToDialer = true;
        Intent intent = new Intent(this, getMainActivityClass());
        intent.putExtra(EXTRA_FROM_CALL, true);
        // CLEAR_TOP together with SINGLE_TOP reuses a running main screen through onNewIntent and
        // removes the activities above it, instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * A consultative transfer: the call to transfer is held while the target is called, and the
     * two calls are paired (CallManager) so that either call's screen offers to join them. Returns
     * the new call, or null when it could not be placed.
     */
    public static Call startConsultation(Core core, String fromCallId, final String name, final String number) {
        LinphoneManager manager = LinphoneManager.getInstance();
        // The held call is looked up first, so an unknown Call-ID places nothing.
        Call from = CallActions.findCallById(core, fromCallId);
        if (manager == null || from == null || number == null || number.isEmpty()) {
            return null;
        }
        // The anonymous source feeds the name and number into the normal dialling path. The empty
        // server means the user's own server, as in AddressText.
        boolean placed = manager.placeSipCall(new LinphoneManager.SipInputSource() {
            @Override
            public String getDisplayedName() {
                return name;
            }

            @Override
            public String getServer() {
                return "";
            }

            @Override
            public CharSequence getText() {
                return number;
            }
        }, false);
        // The new call is taken as the core's current call after placing. If placing did not
        // change the current call, it still equals from and null is returned.
        Call consultation = core.getCurrentCall();
        if (!placed || consultation == null || consultation == from) {
            return null;
        }
        // The two calls are paired by Call-ID, not by Call object.
        CallManager.getInstance().putPeerPair(fromCallId, consultation.getCallLog().getCallId());
        return consultation;
    }

    @Override
    public void onDestroy() {
        LinphoneManager.removeListener(this);
        // The call is released unless closeCallScreen already released it and set call to null.
        if (call != null) {
            releaseCall();
        }
        super.onDestroy();
    }
}
