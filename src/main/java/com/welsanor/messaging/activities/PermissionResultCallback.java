package com.welsanor.messaging.activities;

import android.content.Intent;

import unnamed.PermissionChecker;

/**
 * Continues the pending request once the permission check has finished,
 * either by starting the activity directly or by asking for a permission first.
 */
public class PermissionResultCallback implements PermissionChecker.OnResultListener {
    public final int requestCode;
    public final Intent data;
    public final FrsipChatWindowActivity activity;

    public PermissionResultCallback(FrsipChatWindowActivity activity, int requestCode, Intent data) {
        this.requestCode = requestCode;
        this.data = data;
        this.activity = activity;
    }

    @Override
    public void onResult() {
        // Codes 4 and 5 start the intent immediately. Codes 1234 and 6 ask for permission 0
        // (reading media) first, and any other code asks for permission 2 (the camera) first.
        if (requestCode == 4) {
            activity.startActivityForResult(data, requestCode);
        } else if (requestCode == 1234 || requestCode == 6) {
            // The listener keeps this callback, so data and requestCode remain available until the
            // permission is answered.
            activity.stateFragment
                    .requestPermission(0, new GrantedResultListener(this));
        } else if (requestCode == 5) {
            activity.startActivityForResult(data, requestCode);
        } else {
            activity.stateFragment
                    .requestPermission(2, new DeniedResultListener(this));
        }
    }
}
