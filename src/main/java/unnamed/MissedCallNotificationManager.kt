/*
 * Reads the missed-call count straight from the SIP engine's core when a core exists. It also
 * removes the missed-call notification by its fixed id; nothing here posts that notification.
 */
package unnamed

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.welsanor.call.LinphoneManager

/**
 * The missed calls the user has not looked at yet, and their notification. Opening the call
 * history takes the notification down.
 */
object MissedCallNotificationManager {

    /** The id of the missed-call notification. */
    const val NOTIFICATION_ID = 1003

    /** The number of missed calls the SIP engine counts; 0 while it is not running. */
    fun getMissedCallCount(context: Context): Int =
        LinphoneManager.getCoreIfAvailable()?.missedCallsCount ?: 0

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
