/*
 * Exposes a sync adapter's binder to clients that bind to this service.
 */
package com.welsanor.frsipmobile.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.SyncAdapter;

public final class SyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Each onBind call builds a new SyncAdapter.
        return new SyncAdapter(this, true).getSyncAdapterBinder();
    }
}
