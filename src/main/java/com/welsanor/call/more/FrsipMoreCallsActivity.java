/*
 * Lists every active call of the engine as a card and routes each card's buttons to
 * MoreCallsController. onCreate takes the core and leaves at once without one. refreshCalls
 * refills the shared calls list from CallActions.getActiveCalls, builds the adapter through
 * createAdapter on the first non-empty fill, and afterwards only updates its active call and
 * redraws. Between onResume and onPause the activity is registered with LinphoneManager, so every
 * call-state change reruns refreshCalls. Card callbacks pass adapter positions, which getCall maps
 * back onto the current list.
 */
package com.welsanor.call.more;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.call.CallActions;
import com.welsanor.call.CallActivity;
import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.call.LinphoneListener;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.R;
import com.welsanor.call.transfer.TransferCallActivity;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.linphone.core.Call;
import org.linphone.core.Core;

import java.util.ArrayList;
import java.util.List;

import unnamed.MoreCallsAdapter;
import unnamed.MoreCallsController;

/**
 * The list of all calls, one card each, with what can be done to each (hold, transfer, merge,
 * hang up, answer, decline). Follows the engine's call changes and closes when no call is left.
 */
public abstract class FrsipMoreCallsActivity extends CallActivity
        implements LinphoneListener.CallStateListener, MoreCallsController.CallListener {

    /**
     * Request code of the transfer screen; onActivityResult acts only on results that carry it.
     */
    public static final int REQUEST_TRANSFER = 7;

    /**
     * Set once in onCreate; when the engine is unavailable it stays null, and refreshCalls then
     * does nothing.
     */
    public Core core;
    public RecyclerView callList;
    public MoreCallsAdapter adapter;
    /**
     * The adapter shows this list itself, so it is refilled in place.
     */
    public final List<Call> calls = new ArrayList<>();

    /**
     * The adapter of the cards, with the app's avatar loading.
     */
    public abstract MoreCallsAdapter createAdapter(FrsipApplication application, List<Call> calls, Core core,
                                                   Call activeCall, MoreCallsController.CallListener listener);

    @Override
    public int getLayoutResId() {
        return R.layout.activity_more_calls;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        setTitle(R.string.more_calls);
        core = LinphoneManager.getCoreIfAvailable();
        // Without an engine there is nothing to list, so the screen closes before any view is
        // looked up; refreshCalls also checks core, since it is reachable from onResume and the
        // listener.
        if (core == null) {
            finish();
            return;
        }
        callList = findViewById(R.id.rvMoreCalls);
        callList.setLayoutManager(new LinearLayoutManager(this));
        refreshCalls();
    }

    @Override
    public void onResume() {
        super.onResume();
        LinphoneManager.addListener(this);
        // Listening only while resumed means changes made while paused arrive through no callback,
        // so this refresh catches them up.
        refreshCalls();
    }

    @Override
    public void onPause() {
        LinphoneManager.removeListener(this);
        super.onPause();
    }

    @Override
    public void onCallStateChanged2(Call call, Call.State state, String message) {
        // Any change of any call rebuilds the whole list; the call, state and message are not
        // looked at.
        refreshCalls();
    }

    /**
     * Refills calls in place from the engine and redraws it. Example: with two calls, one ending
     * leaves one card; the last one ending finishes the screen. The adapter is created only on the
     * first non-empty fill and holds this same list object.
     */
    public final void refreshCalls() {
        // Once finish has run, further state changes must not touch the list or the adapter.
        if (core == null || isFinishing()) {
            return;
        }
        // clear and addAll keep the list instance the adapter was given, so notifyDataSetChanged
        // sees the new calls.
        calls.clear();
        calls.addAll(CallActions.getActiveCalls(core));
        if (calls.isEmpty()) {
            finish();
            return;
        }
        if (adapter == null) {
            adapter = createAdapter((FrsipApplication) getApplication(), calls, core, core.getCurrentCall(), this);
            callList.setAdapter(adapter);
        } else {
            adapter.activeCall = core.getCurrentCall();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A position can be stale after a refresh; out of range gives null, which every handler treats
     * as nothing to do. E.g. with two calls, position 2 gives null.
     */
    private Call getCall(int position) {
        return position >= 0 && position < calls.size() ? calls.get(position) : null;
    }

    /**
     * A card tapped: its call becomes the one talked in, shown on the call screen.
     */
    @Override
    public void onItemClicked(int position) {
        Call call = getCall(position);
        if (call != null) {
            MoreCallsController.select(core, call);
            finish();
        }
    }

    @Override
    public void onHoldClicked(int position) {
        Call call = getCall(position);
        if (call != null) {
            // The list is not refreshed here; it follows through onCallStateChanged2 when the
            // call's state changes.
            MoreCallsController.toggleHold(core, call);
        }
    }

    @Override
    public void onTransferClicked(int position) {
        Call call = getCall(position);
        if (call != null) {
            Intent intent = new Intent(this, TransferCallActivity.class);
            // The call is named by the call id of its call log; the answer comes back in
            // onActivityResult under REQUEST_TRANSFER.
            intent.putExtra("com.welsanor.call.transfer.TransferActivity.CALL_ID", call.getCallLog().getCallId());
            startActivityForResult(intent, REQUEST_TRANSFER);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A consultative transfer: the target is called and the call screen shows that call.
        if (requestCode == REQUEST_TRANSFER && resultCode == 5 && data != null) {
            // The call to consult from, and the target's name and number, all come from the result
            // extras; the screen then closes.
            FrsipCallScreenActivity.startConsultation(core,
                    data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_FROM_CALL_ID"),
                    data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NAME"),
                    data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NUMBER"));
            finish();
        }
    }

    @Override
    public void onMergeClicked(int position) {
        Call call = getCall(position);
        if (call != null) {
            MoreCallsController.merge(core, call);
            // Unlike hold and end, a merge redraws the list at once.
            refreshCalls();
        }
    }

    @Override
    public void onEndCallClicked(int position) {
        Call call = getCall(position);
        if (call != null) {
            // The ended call leaves the list through the next state change; when it was the last
            // one, refreshCalls closes the screen.
            MoreCallsController.end(call);
        }
    }

    @Override
    public void onAnswerClicked(int position) {
        Call call = getCall(position);
        if (call != null) {
            MoreCallsController.answer(this, call);
        }
    }

    @Override
    public void onDeclineClicked(int position) {
        Call call = getCall(position);
        if (call != null) {
            MoreCallsController.decline(call);
        }
    }
}
