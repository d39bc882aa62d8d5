/*
 * Registers the high-importance, vibrating channel that message notifications use under
 * MESSAGES_CHANNEL_ID. On Android 8 and later, prepare must run before such a notification is
 * posted.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * The notification channel of chat messages.
 */
object NotificationSetup {

    const val MESSAGES_CHANNEL_ID = "com.welsanor.messaging.MESSAGES"

    /** Creates the messages channel (from Android 8; creating it again changes nothing). */
    @JvmStatic
    fun prepare(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel name is a fixed string, not a resource.
            val channel = NotificationChannel(MESSAGES_CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(true)
            manager.createNotificationChannel(channel)
        }
    }
}
