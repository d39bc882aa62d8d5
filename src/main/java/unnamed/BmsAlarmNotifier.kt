/*
 * Builds and posts one high-priority alarm notification per alarm id, on a channel it creates when
 * needed. The duration string becomes the timeout. One pending intent to AlarmDummyActivity serves
 * as both the tap action and the full-screen intent.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.welsanor.pushtotalk.activities.AlarmDummyActivity
import welsanor.com.root.R

/**
 * The notification of an alarm of the building management system; it stays for the alarm's
 * alert duration (seconds) and opens the alarm screen at once (full screen) or when tapped.
 */
object BmsAlarmNotifier {
    private const val CHANNEL_ID = "bms_alarms"

    fun show(context: Context, alarmId: String, message: String, alarmTime: String, alarmDuration: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android 8 on; creating an existing id again keeps that channel, so
        // doing it on every alarm changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.bms_alarms), NotificationManager.IMPORTANCE_HIGH))
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_broadcast_alert)
            .setContentTitle(context.getString(R.string.bms_alarm))
            .setContentText(message)
            .setSubText(alarmTime)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
        // Converts seconds to milliseconds, so "30" gives a 30000 ms timeout; "0", a negative
        // value or a non-number sets no timeout.
        alarmDuration.toLongOrNull()?.takeIf { it > 0 }?.let { builder.setTimeoutAfter(it * 1000) }
        // the alarm screen (no announcement extra: it rings and vibrates), over the lock screen
        val screen = PendingIntent.getActivity(context, alarmId.hashCode(),
            Intent(context, AlarmDummyActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            AppSettings.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT))
        builder.setContentIntent(screen).setFullScreenIntent(screen, true)
        // Tag and id both come from the alarm id, so a repeated alarm replaces its own
        // notification instead of adding another.
        manager.notify(alarmId, alarmId.hashCode(), builder.build())
    }
}
