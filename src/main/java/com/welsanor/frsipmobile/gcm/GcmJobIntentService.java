/*
 * Empty app-package subclass of the library GCM job intent service, returned by
 * GcmBroadcastReceiver.
 */
package com.welsanor.frsipmobile.gcm;

import com.welsanor.chat.gcm.RootGcmJobIntentService;

public class GcmJobIntentService extends RootGcmJobIntentService {}
