/*
 * Posts a single high-priority message notification that opens the root activity, keeping its
 * sound and vibration in line with the message notification settings. The channel id is the sound
 * URI's string form. On Android 8.0 and later, the last id used is stored per profile; when the
 * sound changes, the old channel is deleted and one with the new id is created. getInstance stores
 * the application context, which only needsSoftVolume reads.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.os.Build
import androidx.core.app.NotificationCompat
import com.welsanor.frsiplibrary.fcm.FirebaseHelper
import com.welsanor.frsiplibrary.profile.Profile
import org.linphone.RootMainActivity

object NotificationHelper {

    /**
     * Stored with the profile key as a prefix, so each profile keeps its own saved channel id.
     */
    private val channelIdPrefKey = NotificationHelper::class.java.name +
            ":CHANNEL_ID_KEY"

    private val textChannelPrefKey = NotificationHelper::class.java.name +
            ":TEXT_NOTIF_CHANNEL_ID"

    const val NOTIFICATION_ID = 999

    private const val SOFT_VOLUME_KEY = "com.welsanor.key.soft.volume"
    private var appContext: Context? = null

    /**
     * needsSoftVolume returns false until this has been called at least once.
     */
    @JvmStatic
    fun getInstance(context: Context): NotificationHelper {
        appContext = context.applicationContext
        return this
    }

    /**
     * Whether call audio must be amplified in software because the device's own volume does not
     * reach the stream (a per-device setting, off by default).
     */
    fun needsSoftVolume(): Boolean =
        appContext?.let { android.preference.PreferenceManager.getDefaultSharedPreferences(it).getBoolean(SOFT_VOLUME_KEY, false) } ?: false

    private fun getNotificationManager(context: Context) = context.getSystemService(
            Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(FirebaseHelper::class.java.simpleName,
                Context.MODE_PRIVATE)
    }

    /**
     * When no id is saved, the default is the textChannelPrefKey string itself. The first call on
     * Android 8.0+ therefore sees a mismatch, deletes any channel with that id and saves the
     * current one.
     */
    fun getSavedChannelId(context: Context): String? {
        return getPreferences(context).getString(
                Profile.getProfileKey(context) + channelIdPrefKey,
                textChannelPrefKey)
    }

    fun saveChannelId(context: Context, channelId: String) {
        val editor = getPreferences(context).edit()

        editor.putString(Profile.getProfileKey(context) + channelIdPrefKey, channelId)
        editor.apply()
    }

    @JvmStatic
    fun showNotification(context: Context, icon: Int, message: String) {
        val notificationManager = getNotificationManager(context)

        // Removes the earlier notification with the same fixed id before the new one is built.
        notificationManager.cancel(NOTIFICATION_ID)

        val pendingIntent = PendingIntent.getActivity(context, 0,
                Intent(context, RootMainActivity::class.java),
                AppSettings.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT))

        val messageSound = MessageNotificationSettings.getInstance().getMessageSound(context)

        // make channel id change every time sound config changes
        val channelId = messageSound.toString()

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(icon)
            .setContentTitle(message)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val isSoundEnabled = MessageNotificationSettings.getInstance().isSoundEnabled(context)
        val isVibrateEnabled = MessageNotificationSettings.getInstance().isVibrationEnabled(context)

        if (isSoundEnabled) {
            builder.setSound(messageSound)
        }

        // The builder's sound and defaults take effect below Android 8.0; from 8.0 on, the channel
        // settings below apply instead.
        if (isVibrateEnabled) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0
            val savedChannelId = getSavedChannelId(context)

            // delete old channel when user revise sound config
            if (channelId != savedChannelId) {
                notificationManager.deleteNotificationChannel(savedChannelId)
                saveChannelId(context, channelId)

                Logger.log("Deleted old channel id $savedChannelId")
                Logger.log("New channel id = $channelId")
            }

            val importance = NotificationManager.IMPORTANCE_HIGH
            val notifyChannel = NotificationChannel(channelId, "Message",
                    importance)

            if (isSoundEnabled) {
                notifyChannel.setSound(messageSound,
                        AudioAttributes.Builder().setContentType(
                                AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build())
            }

            notifyChannel.enableLights(true)
            notifyChannel.enableVibration(isVibrateEnabled)

            // Creating a channel whose id already exists doesn't reset its sound, so the id change
            // above is what brings in a new sound.
            notificationManager.createNotificationChannel(notifyChannel)
        }

        val notification = builder.build()
        // FLAG_AUTO_CANCEL dismisses the notification when it is tapped.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        notificationManager.notify(NOTIFICATION_ID, notification)
    }
}
