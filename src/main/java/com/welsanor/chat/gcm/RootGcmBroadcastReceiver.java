/*
 * Routes each received push to a service class the app names: on Android O and later it is queued
 * as work, before that it is started as a service, and the push intent is passed on either way.
 */
package com.welsanor.chat.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.welsanor.frsiplibrary.gcm.FrsipGcmIntentService;
import com.welsanor.frsiplibrary.gcm.FrsipGcmJobIntentService;

/**
 * Receives legacy GCM pushes and hands each to the app's push service: queued work from Android O
 * on, the intent service below.
 */
public abstract class RootGcmBroadcastReceiver extends BroadcastReceiver {

    /**
     * JobIntentService needs one job id for all work sent to a given service class; this constant
     * keeps every enqueue the same.
     */
    private static final int JOB_ID = 6908;

    public abstract Class<? extends FrsipGcmIntentService> getIntentServiceClass();

    public abstract Class<? extends FrsipGcmJobIntentService> getJobIntentServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobIntentService.enqueueWork(context, getJobIntentServiceClass(), JOB_ID, intent);
        } else {
            context.startService(new Intent(intent).setClass(context, getIntentServiceClass()));
        }
    }
}
