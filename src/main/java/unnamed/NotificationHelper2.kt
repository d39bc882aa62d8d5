/*
 * Posts or removes one notification under a fixed id, so each call replaces the earlier one
 * instead of adding another.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.welsanor.frsiplibrary.applications.FrsipApplication
import welsanor.com.root.R

/**
 * The quiet notification that carries the app's badge count (unread items); a count of 0 takes
 * it away.
 */
object NotificationHelper2 {
    private const val CHANNEL_ID = "badge_count"
    private const val NOTIFICATION_ID = 2003

    fun showCountNotification(context: Context, app: FrsipApplication, iconRes: Int, count: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A count of zero or below cancels the notification and never creates the channel.
        if (count <= 0) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        // Channels exist only from Android 8; creating an existing channel again keeps the user's
        // settings for it, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.badge_count), NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(true) })
        }
        // setOnlyAlertOnce keeps a count change from alerting again while the notification is
        // still shown; the plural text and the badge number both come from count.
        manager.notify(NOTIFICATION_ID, NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconRes)
            .setContentTitle(app.brandName)
            .setContentText(context.resources.getQuantityString(R.plurals.unread_items, count, count))
            .setNumber(count)
            .setOnlyAlertOnce(true)
            .build())
    }
}
