package com.welsanor.messaging.activities;

import unnamed.TransferTabListener;

/**
 * Starts the pending activity once the permission it needs is granted.
 */

public class GrantedResultListener implements TransferTabListener.TransferTabCallback {
    public final PermissionResultCallback parent;

    public GrantedResultListener(PermissionResultCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onPermissionGranted() {
        // Relaunches the pending intent with its original request code, so the result reaches the
        // same handling branch. A denial drops the request.
        parent.activity.startActivityForResult(parent.data, parent.requestCode);
    }

    @Override
    public void onPermissionDenied() {
        // no need for implementation
    }
}
