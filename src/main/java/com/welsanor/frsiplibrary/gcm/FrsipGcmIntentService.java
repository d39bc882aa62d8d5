/*
 * Turns a GCM intent's extras into a string map and passes it to a push helper the subclass
 * creates for each intent. dataOf is static so the job-based service builds the same map.
 */
package com.welsanor.frsiplibrary.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import unnamed.Logger;
import unnamed.PushActionBase;

/**
 * Handles a legacy GCM push (below Android O): its extras go to the push helper the subclass
 * makes.
 */
public abstract class FrsipGcmIntentService extends IntentService {

    public FrsipGcmIntentService() {
        // The name labels IntentService's worker thread, where onHandleIntent handles one intent
        // at a time.
        super("FrsipGcmIntentService");
    }

    public abstract PushActionBase createMessagingHelper();

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, which IntentService can receive when the system restarts the service, is
        // skipped.
        if (intent != null) {
            createMessagingHelper().handleMessage(dataOf(intent));
        }
    }

    /**
     * The push's data: its extras that are texts.
     */
    public static Map<String, String> dataOf(Intent intent) {
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Extras that are not strings, such as numbers or bundles, are dropped rather than
                // converted.
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        Logger.debug("GCM push: %s", data.keySet());
        return data;
    }
}
