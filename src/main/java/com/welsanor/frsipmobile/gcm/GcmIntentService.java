/*
 * Empty app-package subclass of the library GCM intent service, returned by GcmBroadcastReceiver.
 */
package com.welsanor.frsipmobile.gcm;

import com.welsanor.chat.gcm.RootGcmIntentService;

public class GcmIntentService extends RootGcmIntentService {}
