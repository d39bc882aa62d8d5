/*
 * Does the same hand-off as FrsipGcmIntentService, but as JobIntentService work. The intent's
 * string extras, built by the shared dataOf, go to a helper the subclass creates.
 */
package com.welsanor.frsiplibrary.gcm;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import unnamed.PushActionBase;

/**
 * Handles a legacy GCM push from Android O on, as queued work: its extras go to the push helper
 * the subclass makes.
 */
public abstract class FrsipGcmJobIntentService extends JobIntentService {

    public abstract PushActionBase createMessagingHelper();

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        createMessagingHelper().handleMessage(FrsipGcmIntentService.dataOf(intent));
    }
}
