/*
 * Gives the library's GCM broadcast receiver this package's GcmIntentService and
 * GcmJobIntentService as its intent service and job intent service classes. Neither subclass adds
 * anything to its library base.
 */
package com.welsanor.frsipmobile.gcm;

import com.welsanor.chat.gcm.RootGcmBroadcastReceiver;
import com.welsanor.frsiplibrary.gcm.FrsipGcmIntentService;
import com.welsanor.frsiplibrary.gcm.FrsipGcmJobIntentService;

public class GcmBroadcastReceiver extends RootGcmBroadcastReceiver {
    @Override
    public Class<? extends FrsipGcmIntentService> getIntentServiceClass() {
        return GcmIntentService.class;
    }

    @Override
    public Class<? extends FrsipGcmJobIntentService> getJobIntentServiceClass() {
        return GcmJobIntentService.class;
    }
}
