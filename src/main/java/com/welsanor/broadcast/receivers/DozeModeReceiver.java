/*
 * Watches deep and light doze changes. When the device leaves doze and the app must keep its own
 * connection, it retries a reconnect task until the network is usable, then restarts the root and
 * messaging services. When the device enters doze and push delivery covers the app, it marks the
 * Linphone core unreachable instead. Each broadcast is relayed locally with the entered-doze
 * status. The handler, retry count and pending task are shared across broadcasts, so a new doze
 * exit replaces the pending task.
 */
package com.welsanor.broadcast.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.welsanor.call.LinphoneManager;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;

import org.linphone.RootJobService;
import org.linphone.RootService;
import org.linphone.core.Core;

import unnamed.AppSettings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.Logger;
import unnamed.NetworkUtils;

/**
 * This is the receiver that will listen for device entering and leaving DOZE modes.
 * For Android M and above.
 */
@TargetApi(Build.VERSION_CODES.M)
public class DozeModeReceiver extends BroadcastReceiver {

    /**
     * The four classes are passed on to the service start calls, so those calls launch whatever
     * subclasses the caller registered.
     */
    public DozeModeReceiver(Class<? extends FrsipMessagingService> messagingServiceClass, Class<? extends FrsipMessagingJobService> messagingJobServiceClass, Class<? extends RootService> rootServiceClass, Class<? extends RootJobService> rootJobServiceClass) {
        this.messagingServiceClass = messagingServiceClass;
        this.messagingJobServiceClass = messagingJobServiceClass;
        this.rootServiceClass = rootServiceClass;
        this.rootJobServiceClass = rootJobServiceClass;
    }

    /**
     * Created with the looper of the thread that builds the receiver, so posted tasks run on that
     * thread.
     */
    public Handler handler = new Handler();
    /**
     * Counts failed connectivity checks. It is not reset when a task is replaced, so a replacement
     * task continues from the old count.
     */
    public int tryCount = 0;
    public ReconnectTask reconnectTask;
    public Class<? extends FrsipMessagingService> messagingServiceClass;
    public Class<? extends FrsipMessagingJobService> messagingJobServiceClass;
    public Class<? extends RootService> rootServiceClass;
    public Class<? extends RootJobService> rootJobServiceClass;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Despite its name, true means the device has left doze; any other action leaves it false
        // and is handled as entering doze.
        boolean doze = false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
            doze = !pm.isDeviceIdleMode();
        } else if (intent.getAction().equals("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED")) {
            doze = !AppSettings.isDeviceLightIdleMode(context);
        }

        // Foreground work is needed when no push channel is available or push-to-talk is licensed;
        // for example, push available with no PTT license gives false.
        boolean isForegroundServiceRequired = !AppSettings.isAnyPushAvailable(context) || AppSettings.isPttLicensed(context);

        Logger.log("================DOZE received!!===================");
        if (intent.getAction().equals("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED")) {
            Logger.log("*****THIS IS A LIGHT DOZE MODE*****");
        }

        if (doze) {
            Logger.log("Device left doze mode.");

            if (isForegroundServiceRequired) {

                Logger.log("Will try to run services and reconnect app.");

                // Cancels a still-pending retry so only one task loops at a time.
                if (reconnectTask != null) {
                    handler.removeCallbacks(reconnectTask);
                }
                reconnectTask = new ReconnectTask(context, intent);

                handler.post(reconnectTask);
            }
        } else {
            if (isForegroundServiceRequired) {
                Logger.log("Device entered doze mode. App is foreground service so doing nothing.");
            } else {
                Logger.log("Device entered doze mode. Setting network reachable to false.");
                Core core = LinphoneManager.getCoreIfAvailable();
                if (core != null) {
                    core.setNetworkReachable(false);
                } else {
                    Logger.log("Core is null. Cannot do setNetworkReachable(false)");
                }
            }
        }

        // Notifies the rest of the app about the doze state; status is true when the device entered doze mode.
        Intent dozeModeIntent = new Intent("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST");
        dozeModeIntent.putExtra("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST_STATUS", !doze);
        LocalBroadcastManager.getInstance(context).sendBroadcast(dozeModeIntent);
    }

    public class ReconnectTask implements Runnable {
        public Context context;
        public Intent intent;
        public ReconnectTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void run() {
            if (NetworkUtils.hasValidConnection(context)) {
                Logger.log("App now has valid connection. Will run services");
            } else if (tryCount < 4) {
                Logger.log("No connection. Retrying " + tryCount);
                tryCount++;
                handler.postDelayed(this, 1000L);
                return;
            } else {
                Logger.log("Max tries has reached but still not valid connection. Will run services otherwise");
            }
            // Reset so the next doze exit starts with a full set of retries.
            tryCount = 0;

            if (AppSettings.isAutostartEnabled(context)) {
                Logger.log("Doze. running root service");
                // The messaging service is started only after the root service, and only when
                // autostart is also enabled.
                RootService.start(context, intent, rootServiceClass, rootJobServiceClass);
                if (AppSettings.isMessagingEnabled(context)) {
                    Logger.log("Doze. running IM service");
                    FrsipMessagingService.startMessagingService(context, messagingServiceClass, messagingJobServiceClass);
                }
            }
        }
    }
}
