/*
 * Posts an ongoing, low-importance notification on one shared channel, titled with the app name.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import welsanor.com.root.R

/**
 * The ongoing notification of a service a push started in the foreground.
 */
object ForegroundNotifier {
    private const val CHANNEL_ID = "foreground_services"

    fun show(context: Context, notificationId: Int, message: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android O onward. Creating the same channel id again on each call is
        // harmless, so no check is needed first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.foreground_services), NotificationManager.IMPORTANCE_LOW))
        }
        // Reusing a notificationId replaces that notification, and setOngoing keeps the user from
        // swiping it away.
        manager.notify(notificationId, NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_broadcast_alert)
            .setContentTitle(AppSettings.getAppName(context))
            .setContentText(message)
            .setOngoing(true)
            .build())
    }
}
