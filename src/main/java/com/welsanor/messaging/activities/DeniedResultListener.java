package com.welsanor.messaging.activities;

import unnamed.TransferTabListener;

/**
 * Starts the pending activity once the permission it needs is granted.
 */

public class DeniedResultListener implements TransferTabListener.TransferTabCallback {
    public final PermissionResultCallback parent;

    public DeniedResultListener(PermissionResultCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onPermissionGranted() {
        // The pending intent starts with its original request code. A denial leaves the request
        // unstarted.
        parent.activity.startActivityForResult(parent.data, parent.requestCode);
    }

    @Override
    public void onPermissionDenied() {
        // no need for implementation
    }
}
