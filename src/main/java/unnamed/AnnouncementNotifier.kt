/*
 * Posts a single high-priority notification for an announcement and keeps the application context
 * so cancel can remove it later. On Android O and later, each show registers the channel before
 * posting. A tap starts AlarmDummyActivity with the id, message and title as extras, and the
 * notification then removes itself.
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
 * The notification of an announcement pushed to the user; tapping it opens the announcement to
 * acknowledge.
 */
object AnnouncementNotifier {
    private const val CHANNEL_ID = "announcements"
    /**
     * Because the id is fixed, a new announcement replaces the previous notification instead of
     * adding a second one.
     */
    private const val NOTIFICATION_ID = 2001
    private var appContext: Context? = null

    fun show(context: Context, id: String?, message: String?, time: String?, senderName: String?,
             targetName: String?, title: String?) {
        appContext = context.applicationContext
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.announcements), NotificationManager.IMPORTANCE_HIGH))
        }
        val intent = Intent(context, AlarmDummyActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("com.welsanor.broadcast.announcement", true)
            .putExtra("announcementId", id)
            .putExtra("message", message)
            .putExtra("title", title)
        // The request code is the same every time and FLAG_UPDATE_CURRENT is set, so the existing
        // pending intent is reused and takes the newest extras.
        val pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
            AppSettings.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT))
        // Null parts are left out. Sender "Desk", no target and time "10:02" give "Desk 10:02";
        // with target "Ops" the text is "Desk → Ops 10:02".
        val text = listOfNotNull(senderName, targetName?.let { "→ $it" }, time).joinToString(" ")
        manager.notify(NOTIFICATION_ID, NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_broadcast_alert)
            .setContentTitle(title)
            .setContentText(message)
            .setSubText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build())
    }

    fun cancel() {
        // Does nothing before the first show in this process, because no context has been kept
        // yet.
        appContext?.let {
            (it.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        }
    }
}
