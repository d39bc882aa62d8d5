/*
 * Stores two counts and announces each change to them. The voicemail count is stored through
 * AppSettings under the signed-in profile's user name, and the badge count is kept in the default
 * shared preferences. Each update writes the value first, then sends a local broadcast under
 * countAction with no extras, and only then calls the optional callback or listener, so receivers
 * must read the stored value themselves.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welsanor.frsiplibrary.profile.Profile

/**
 * Counts shown to the user outside the app's screens: the voicemail count the PBX reports for
 * the signed-in profile, and the badge count of unread items. Every change is broadcast locally
 * under [countAction].
 */
class NotificationCountHelper {

    fun interface Callback {
        fun onCountUpdated(result: Int)
    }

    fun interface CountListener {
        fun onCountChanged(count: Int)
    }

    companion object {
        private const val BADGE_COUNT_KEY = "com.welsanor.key.badge.count"

        /**
         * Built from the class's full name, so it cannot clash with another component's action.
         */
        val countAction = NotificationCountHelper::class.java.name + ".COUNT_CHANGED"

        /**
         * The number that reaches the voicemail box. It is dialled as it is, never reformatted.
         */
        val voicemailNumber = "*97"

        /**
         * Always the same string as voicemailNumber.
         */
        val reservedDestination: String
            get() = voicemailNumber

        private fun broadcast(context: Context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(countAction))
        }

        /**
         * Stores the count from a message-summary notification and tells the callback.
         */
        fun updateVoicemailCount(context: Context, count: Int, callback: Callback?) {
            AppSettings.setVoicemailCount(context, Profile.getUsername(context), count)
            broadcast(context)
            callback?.onCountUpdated(count)
        }

        /**
         * Tells the callback the stored count again, after a visit to the voicemail box.
         */
        fun refreshVoicemailCount(context: Context, callback: Callback?) {
            // Reads back the count last stored for the current user name and writes nothing.
            val count = AppSettings.getVoicemailCount(context, Profile.getUsername(context))
            broadcast(context)
            callback?.onCountUpdated(count)
        }

        @JvmStatic
        fun update(context: Context, count: Int, listener: CountListener?) {
            // apply updates the in-memory preferences at once and saves in the background, so a
            // receiver of the broadcast already reads the new count.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(BADGE_COUNT_KEY, count).apply()
            broadcast(context)
            listener?.onCountChanged(count)
        }
    }
}
