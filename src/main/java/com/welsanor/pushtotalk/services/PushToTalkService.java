/*
 * Runs as a foreground service with an ongoing low-importance notification and, for a bound
 * screen, rings and vibrates an alarm. A client binds, gets the instance through LocalBinder,
 * calls attachActivity and then onAlarmTriggered. A check on the main looper then runs once a
 * second: it replays the tone if it ended, and it stops everything once the attached screen is
 * finishing, destroyed or collected, or ALARM_MAX_MS has passed. stopAlarm tears down the alarm
 * before each new one, from that check and on destroy.
 */
package com.welsanor.pushtotalk.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

import unnamed.Logger;
import welsanor.com.root.R;

/**
 * The push-to-talk service: started in the foreground when a push-to-talk push arrives, and bound
 * by the alarm screen, for which it rings the alarm. The alarm rings as long as the screen it was
 * raised for is up, at most ALARM_MAX_MS.
 */
public class PushToTalkService extends Service {

    public static final String CHANNEL_ID = "com.welsanor.pushtotalk.services.PushToTalkService.CHANNEL";
    public static final int NOTIFICATION_ID = 1002;
    public static final long ALARM_MAX_MS = 60_000L;
    private static final long ALARM_CHECK_MS = 1_000L;
    /**
     * Waveform of 0 ms delay, 800 ms on and 400 ms off, so the device buzzes about once every 1.2
     * s.
     */
    private static final long[] VIBRATION = {0, 800, 400};

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the service never keeps a closed screen alive. While it is empty, the first
     * check after an alarm starts stops that alarm.
     */
    private WeakReference<Activity> attachedActivity = new WeakReference<>(null);
    private Ringtone alarm;
    /**
     * Zero means no alarm is running; stopAlarm reads this to decide whether the vibrator needs
     * cancelling.
     */
    private long alarmStartedAt;

    public class LocalBinder extends Binder {
        public PushToTalkService getService() {
            return PushToTalkService.this;
        }
    }

    private final Runnable alarmWatch = new Runnable() {
        @Override
        public void run() {
            Activity activity = attachedActivity.get();
            boolean screenGone = activity == null || activity.isFinishing() || activity.isDestroyed();
            // For example, with alarmStartedAt at 10000 and the clock at 70000, the difference
            // reaches 60000 and the alarm stops at that check.
            if (screenGone || System.currentTimeMillis() - alarmStartedAt >= ALARM_MAX_MS) {
                stopAlarm();
                return;
            }
            // A Ringtone plays its sound once, so restarting it here keeps the alarm sounding for
            // the whole period.
            if (alarm != null && !alarm.isPlaying()) {
                alarm.play();
            }
            handler.postDelayed(this, ALARM_CHECK_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start posts the same notification id, so repeated starts replace the one
        // notification. START_STICKY asks the system to recreate the service after it is killed.
        startForeground(NOTIFICATION_ID, buildNotification());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public final Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; creating a channel that already exists
        // again does not fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.push_to_talk_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_broadcast_alert)
                .setContentTitle(getString(R.string.push_to_talk_channel))
                .setContentText(getString(R.string.push_to_talk_started))
                .setOngoing(true)
                .build();
    }

    /**
     * The screen the coming alarm is raised for; the alarm stops when it goes.
     */
    public void attachActivity(Activity activity) {
        attachedActivity = new WeakReference<>(activity);
    }

    /**
     * Rings the alarm tone (on the alarm stream) and vibrates while the alarm screen is up.
     */
    public void onAlarmTriggered() {
        // Clears any earlier tone, vibration and pending check, so two alarms or two watchers
        // never run at once.
        stopAlarm();
        Logger.info("Alarm triggered");
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // With no default alarm sound this falls back to the ringtone. If neither exists, alarm
        // stays null and only the vibration runs.
        if (tone == null) {
            tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        alarm = tone != null ? RingtoneManager.getRingtone(this, tone) : null;
        if (alarm != null) {
            alarm.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            alarm.play();
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern until the vibrator is cancelled.
                vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION, 0));
            } else {
                vibrator.vibrate(VIBRATION, 0);
            }
        }
        // Set after the sound starts, so the time limit counts from here; a non-zero value also
        // marks the alarm as active.
        alarmStartedAt = System.currentTimeMillis();
        handler.postDelayed(alarmWatch, ALARM_CHECK_MS);
    }

    private void stopAlarm() {
        handler.removeCallbacks(alarmWatch);
        if (alarm != null) {
            alarm.stop();
            alarm = null;
        }
        // The vibrator is cancelled only when an alarm had started, so calling this before any
        // alarm leaves other vibration alone.
        if (alarmStartedAt != 0) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
        alarmStartedAt = 0;
    }

    @Override
    public void onDestroy() {
        // Stops the sound, the vibration and the pending check, so none of them outlives the
        // service.
        stopAlarm();
        super.onDestroy();
    }
}
