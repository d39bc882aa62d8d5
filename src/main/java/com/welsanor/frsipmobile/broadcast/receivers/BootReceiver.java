/*
 * Gives the shared boot receiver its service classes. The main and messaging services are always
 * named. The two job services are named only from Android 8.0 (API 26) up, and below that their
 * getters return null. getServiceClass and getMessagingServiceClass never return null.
 */
package com.welsanor.frsipmobile.broadcast.receivers;

import android.os.Build;

import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.chat.services.RootMessagingService;
import com.welsanor.frsipmobile.messaging.MessagingJobService;
import com.welsanor.frsipmobile.messaging.MessagingService;
import com.welsanor.frsipmobile.services.WelsanorMobileJobService;
import com.welsanor.frsipmobile.services.WelsanorMobileService;

import org.linphone.RootBootReceiver;
import org.linphone.RootJobService;
import org.linphone.RootService;

/**
 * Names this app's services for the base boot receiver. The choices match those in
 * WelsanorMobileApplication.
 */
public class BootReceiver extends RootBootReceiver {

    @Override
    public Class<? extends RootJobService> getJobServiceClass() {
        // Below API 26 this returns null, so the base receiver gets no job service class on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WelsanorMobileJobService.class;
        } else {
            return null;
        }
    }

    @Override
    public Class<? extends RootService> getServiceClass() {
        return WelsanorMobileService.class;
    }

    @Override
    public Class<? extends RootMessagingJobService> getMessagingJobServiceClass() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return MessagingJobService.class;
        }
        return null;
    }

    @Override
    public Class<? extends RootMessagingService> getMessagingServiceClass() {
        return MessagingService.class;
    }
}
