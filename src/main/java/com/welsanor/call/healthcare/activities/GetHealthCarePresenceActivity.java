/*
 * Has no layout of its own. It sends one GET for the number's presence state. When the callee is
 * available, it places the call and finishes; otherwise it shows a dialog whose proceed button
 * calls and whose cancel or dismissal finishes. A failed request also places the call, so a
 * presence lookup never stops a call.
 */
package com.welsanor.call.healthcare.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.welsanor.call.R;
import com.welsanor.call.custom.views.AddressText;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.presence.State;

import java.net.URLEncoder;

import unnamed.RequestManager;

/**
 * Before a call in the healthcare build: asks the server for the callee's presence and calls at
 * once when the callee is available, else says where the callee is and lets the user call anyway.
 */
public class GetHealthCarePresenceActivity extends Activity {

    private static final String PREFIX = "com.welsanor.call.healthcare.activities.GetPresenceActivity.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String number = getIntent().getStringExtra(PREFIX + "NUMBER");
        final String name = getIntent().getStringExtra(PREFIX + "DISPLAY_NAME");
        final boolean video = getIntent().getBooleanExtra(PREFIX + "IS_VIDEO_CALL", false);
        RequestManager requestManager = RequestManager.getInstance(this);
        String url;
        try {
            // The number is URL-encoded into the query. UTF-8 is always supported in Java, so the
            // catch is not expected to run.
            url = FrsipRequest.getBaseUrl(this) + "get/presence/status?username=" + URLEncoder.encode(number, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        requestManager.add(new FrsipRequest(requestManager, Request.Method.GET, url, null, response -> {
            // A response without a state counts as available.
            int state = response.optInt("state", State.AVAILABLE.getState());
            if (state == State.AVAILABLE.getState()) {
                call(number, name, video);
                return;
            }
            // The status defaults to the available label. The loop takes the label of the state
            // whose number matches, and the last match wins if several share one. An unknown
            // number keeps the default.
            String status = getString(State.AVAILABLE.getStatus());
            for (State candidate : State.values()) {
                if (candidate.getState() == state) {
                    status = getString(candidate.getStatus());
                }
            }
            // The dialog names the callee, falling back to the number when there is no name.
            new AlertDialog.Builder(this)
                    .setMessage((name != null ? name : number) + ": " + status)
                    .setPositiveButton(R.string.proceed, (dialog, which) -> call(number, name, video))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .show();
        }, error -> call(number, name, video)));
    }

    private void call(String number, String name, boolean video) {
        // An off-screen AddressText carries the number and name, because CallMaker takes that
        // widget type.
        AddressText address = new AddressText(this, null);
        address.setText(number);
        address.setDisplayedName(name);
        CallMaker.companion.startCallService(this, address, video, false);
        // Finishes right after the hand-off, so this activity does not stay on the back stack.
        finish();
    }
}
