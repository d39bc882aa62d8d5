/*
 * Runs as a foreground service. Its onCreate stores itself in the static instance, creates the
 * delegate, posts the notification and creates the SIP engine with this object as both core and
 * callback listener. Registration callbacks from the engine rebuild the notification with one of
 * three icons, and onDestroy tears the engine down before clearing instance. Callers start it
 * through start, which falls back to scheduling RootJobService when a background start is refused,
 * or through startRootServiceForeground after a push. Most engine callbacks are left empty here.
 */
package org.linphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welsanor.call.LinphoneListener;
import com.welsanor.call.LinphoneManager;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Event;
import org.linphone.core.GlobalState;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;

import unnamed.CallbackListener;
import unnamed.Logger;
import unnamed.RingtoneHelper;
import unnamed.ServiceDelegate;
import welsanor.com.root.R;

/**
 * The SIP service: it keeps the SIP engine (LinphoneManager) running while the user is signed in
 * and shows its registration state in an ongoing notification that opens the main screen.
 */
public abstract class RootService extends Service implements LinphoneListener.CoreListener, CallbackListener {

    public static final String ACTION_START = "org.linphone.RootService.ACTION_START";
    public static final String EXTRA_SIP_ACCOUNT = "org.linphone.RootService.EXTRA_SIP_ACCOUNT";
    private static final String CHANNEL_ID = "org.linphone.RootService.SIP";
    private static final int NOTIFICATION_ID = 1;
    /**
     * One fixed job id: scheduling again with the same id replaces a pending job rather than
     * adding a second one.
     */
    private static final int JOB_ID = 999;

    /**
     * Set in onCreate and cleared in onDestroy; isReady reads it to tell whether the service is
     * running.
     */
    public static RootService instance;
    public ServiceDelegate serviceDelegate;

    public abstract Class<? extends RootService> getServiceClass();

    public abstract int getNotificationIconGood();

    public abstract int getNotificationIconChecking();

    public abstract int getNotificationIconBad();

    public abstract Class<? extends RootMainActivity> getMainActivityClass();

    public abstract ServiceDelegate createServiceDelegate();

    public static boolean isReady() {
        return instance != null;
    }

    /**
     * Starts the service; from the background on Android O and later, where that is refused, the
     * job service starts it instead.
     */
    public static void start(Context context, Intent intent, Class<? extends RootService> serviceClass,
                             Class<? extends RootJobService> jobServiceClass) {
        intent.setClass(context, serviceClass);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            if (jobServiceClass == null) {
                // Without a job service there is no fallback, so the caller gets the refusal.
                throw e;
            }
            Logger.info("scheduling root job");
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, jobServiceClass));
            // A zero override deadline lets the job run as soon as possible instead of waiting for
            // constraints.
            builder.setOverrideDeadline(0);
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
        }
    }

    public static void startRootService(Context context, Intent intent, Class<? extends RootService> serviceClass,
                                        Class<? extends RootJobService> jobServiceClass) {
        start(context, intent, serviceClass, jobServiceClass);
    }

    /**
     * A push wakes the app: the service is started as a foreground service, which the system
     * allows from the background.
     */
    public static void startRootServiceForeground(Context context, Intent intent,
                                                  Class<? extends RootService> serviceClass, boolean foreground) {
        intent.setClass(context, serviceClass);
        if (foreground) {
            // A service started this way must call startForeground soon, which onCreate does
            // before creating the engine.
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        serviceDelegate = createServiceDelegate();
        // Posted before the engine exists, with the checking icon, until the first registration
        // callback replaces it.
        startForeground(NOTIFICATION_ID, buildNotification(getNotificationIconChecking()));
        // The service passes itself as both listeners, so the engine's callbacks arrive in the
        // methods below.
        LinphoneManager.createInstance((FrsipApplication) getApplication(), this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent, hence the check; only a start naming an
        // account refreshes registration, and only if the engine's core already exists.
        if (intent != null && intent.hasExtra(EXTRA_SIP_ACCOUNT)) {
            Logger.info("SIP service started for %s", intent.getStringExtra(EXTRA_SIP_ACCOUNT));
            Core core = LinphoneManager.getCoreIfAvailable();
            if (core != null) {
                core.refreshRegisters();
            }
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The engine is destroyed while instance is still set, so isReady stays true until
        // teardown finishes.
        LinphoneManager.destroy();
        instance = null;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Rebuilt on every call with the given icon. On Android O and later the channel is created
     * first, because a notification without its channel is not shown, and creating an existing
     * channel again does not duplicate it.
     */
    private Notification buildNotification(int icon) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent main = new Intent(this, getMainActivityClass());
        // SINGLE_TOP reuses the main screen when it is already on top instead of stacking a new
        // one.
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    /**
     * The notification's icon follows the registration: registered, registering, or failed.
     */
    @Override
    public void onProxyRegistered(ProxyConfig proxyConfig, RegistrationState state, String message) {
        // Any state other than Ok or Progress, such as a failure or a cleared registration, shows
        // the bad icon; posting under the same id replaces the startForeground notification rather
        // than adding another.
        int icon;
        if (state == RegistrationState.Ok) {
            icon = getNotificationIconGood();
        } else if (state == RegistrationState.Progress) {
            icon = getNotificationIconChecking();
        } else {
            icon = getNotificationIconBad();
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(icon));
    }

    @Override
    public void onGlobalStateChanged(GlobalState globalState, String message) {
        Logger.info("SIP engine state %s", globalState);
    }

    /**
     * The ringtone of incoming calls: the one the user chose.
     */
    @Override
    public Ringtone getRingtone() {
        // RingtoneManager.getRingtone may return null when the uri cannot be played.
        return RingtoneManager.getRingtone(this, RingtoneHelper.getRingtoneUri(this));
    }

    @Override
    public void onCoreReady() {
    }

    @Override
    public void onMediaPlayerReady(MediaPlayer mediaPlayer) {
    }

    @Override
    public void onInviteFailed() {
    }

    @Override
    public void onCallStateChanged2(Call call, Call.State state, String message) {
    }

    @Override
    public void onCallEvent(Call call, boolean incoming, String logId) {
    }

    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    @Override
    public void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state) {
    }
}
