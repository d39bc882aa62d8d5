/*
 * Reacts to the boot and app-update broadcasts by reading the stored sign-in, autostart and chat
 * settings, then starts the SIP service through RootService.start and, when chat is on, the
 * messaging service through FrsipMessagingService. The four abstract methods supply the concrete
 * classes, so only a subclass can be registered as the receiver.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welsanor.chat.services.RootMessagingJobService;
import com.welsanor.chat.services.RootMessagingService;
import com.welsanor.messaging.services.FrsipMessagingService;

import unnamed.AppSettings;
import unnamed.Logger;

/**
 * Starts the app's services when the device has booted (or the app was updated): for a signed-in
 * user with autostart on, the SIP service, and the chat service when chat is on. The build's
 * subclass names the services.
 */
public abstract class RootBootReceiver extends BroadcastReceiver {

    /**
     * Passed to RootService.start as the fallback that is scheduled when starting the service
     * directly is refused.
     */
    public abstract Class<? extends RootJobService> getJobServiceClass();

    public abstract Class<? extends RootService> getServiceClass();

    public abstract Class<? extends RootMessagingJobService> getMessagingJobServiceClass();

    public abstract Class<? extends RootMessagingService> getMessagingServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action that reaches the receiver is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }
        if (!AppSettings.isLoggedIn(context) || !AppSettings.isAutostartEnabled(context)) {
            Logger.info("Boot: no signed-in user with autostart, nothing started");
            return;
        }
        Logger.info("Boot: starting the services");
        // The fresh intent carries ACTION_START but no account extra, so onStartCommand does not
        // refresh registrations on this start.
        RootService.start(context, new Intent(RootService.ACTION_START), getServiceClass(), getJobServiceClass());
        if (AppSettings.isMessagingEnabled(context)) {
            FrsipMessagingService.startMessagingService(context, getMessagingServiceClass(), getMessagingJobServiceClass());
        }
    }
}
