package com.welsanor.messaging.activities;

import unnamed.PermissionDialogHelper;

/**
 * Starts the pending activity when the dialog's positive action is taken.
 */

public class DeniedResultListener implements PermissionDialogHelper.Listener {
    public final PermissionResultCallback parent;

    public DeniedResultListener(PermissionResultCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onPositive() {
        // A positive choice retries the pending intent with its original request code. A negative
        // choice leaves the request unstarted.
        parent.activity.startActivityForResult(parent.data, parent.requestCode);
    }

    @Override
    public void onNegative() {
        // no need for implementation
    }
}
