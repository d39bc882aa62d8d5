package com.welsanor.messaging.activities;

import unnamed.PermissionDialogHelper;

/**
 * Starts the pending activity when the dialog's positive action is taken.
 */

public class GrantedResultListener implements PermissionDialogHelper.Listener {
    public final PermissionResultCallback parent;

    public GrantedResultListener(PermissionResultCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onPositive() {
        // Relaunches the pending intent with its original request code, so the result reaches the
        // same handling branch. A negative choice drops the request.
        parent.activity.startActivityForResult(parent.data, parent.requestCode);
    }

    @Override
    public void onNegative() {
        // no need for implementation
    }
}
