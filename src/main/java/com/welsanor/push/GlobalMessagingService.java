package com.welsanor.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.services.FrsipMessagingService;

import welsanor.com.root.R;

/**
 * Keeps the chat of a device without a push channel reachable: while it runs in the foreground,
 * with its ongoing notification, the chat service is kept started.
 */
public class GlobalMessagingService extends Service {

    public static final String CHANNEL_ID = "com.welsanor.push.GlobalMessagingService.CHANNEL";
    public static final int NOTIFICATION_ID = 1004;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        MessagingApplication application = (MessagingApplication) getApplication();
        FrsipMessagingService.startMessagingService(this, application.getMessagingServiceClass(),
                application.getJobServiceClass());
        return START_STICKY;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.messaging_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification_icon_good)
                .setContentTitle(getString(R.string.messaging_service_channel))
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
