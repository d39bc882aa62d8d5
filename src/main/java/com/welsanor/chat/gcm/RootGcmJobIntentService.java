/*
 * Builds the push handler for pushes queued as work on Android O and later.
 */
package com.welsanor.chat.gcm;

import com.welsanor.frsiplibrary.gcm.FrsipGcmJobIntentService;

import org.linphone.RootApplication;

import unnamed.PushActionBase;
import unnamed.PushActionHandler;

/**
 * Carries out legacy GCM pushes, as queued work, with the services the application names.
 */
public class RootGcmJobIntentService extends FrsipGcmJobIntentService {

    @Override
    public PushActionBase createMessagingHelper() {
        // Reuses pushConfigOf, so both delivery paths start the same service classes.
        return new PushActionHandler(this, getApplication(), RootGcmIntentService.pushConfigOf((RootApplication) getApplication()));
    }
}
