/*
 * Posts one notification per conversation under an id made from the conversation's id and server,
 * so a newer message replaces the older one and update can remove it. show first runs the channel
 * setup, then builds two pending intents. Tapping the notification opens the main activity on that
 * conversation. The reply action carries a RemoteInput and the conversation's details to
 * NotificationResponseReceiverService. update is called once the conversation has been answered.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.broadcast.receiver.NotificationResponseReceiverService

/**
 * Notifications of received chat messages, one per conversation, with a reply action whose text
 * NotificationResponseReceiverService sends.
 */
object MessageNotifier {

    private const val EXTRA_PREFIX = "com.welsanor.messages.msg.notification."

    /** The notification id of the conversation with [targetId] on [serverName]. */
    @JvmStatic
    fun notificationId(targetId: String, serverName: String): Int = "$targetId@$serverName".hashCode()

    /**
     * Shows (or replaces) the notification of the conversation with [username] (a user or group
     * id) on [siteName]: [displayName] wrote [content]. [withTone] plays the message sound;
     * [conversationUid] is the stored conversation, 0 when there is none yet.
     */
    @JvmStatic
    fun show(context: Context, app: MessagingApplication, username: String, msgId: String, siteName: String,
             sender: String, displayName: String, content: String, withTone: Boolean,
             notificationId: Int, conversationUid: Long) {
        // Runs before the builder below posts on MESSAGES_CHANNEL_ID.
        NotificationSetup.prepare(context)
        // A group message is one whose sender differs from the conversation id. Example: username
        // "room1" with sender "bob" gives true; sender "room1" or an empty sender gives false.
        val isMuc = sender.isNotEmpty() && sender != username
        val id = notificationId(username, siteName)

        val open = Intent(context, app.mainActivityClass)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_PREFIX + "sender.id", username)
            .putExtra(EXTRA_PREFIX + "server.name", siteName)
            .putExtra("isMUC", isMuc)
        // The conversation's id is also the request code, so each conversation keeps its own
        // pending intent. FLAG_UPDATE_CURRENT replaces that intent's extras with this message's
        // instead of keeping the earlier ones.
        val openIntent = PendingIntent.getActivity(context, id, open,
            AppSettings.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT))

        val reply = Intent(context, NotificationResponseReceiverService::class.java)
            .putExtra(EXTRA_PREFIX + "sender.id", username)
            .putExtra(EXTRA_PREFIX + "server.name", siteName)
            .putExtra(EXTRA_PREFIX + "sender.name", displayName)
            .putExtra(EXTRA_PREFIX + "channel.id", NotificationSetup.MESSAGES_CHANNEL_ID)
            .putExtra(EXTRA_PREFIX + "conversation.uid", conversationUid)
            .putExtra(EXTRA_PREFIX + "stanza.id", Messaging.getInstance().generateStanzaId(context))
            .putExtra(EXTRA_PREFIX + "time", System.currentTimeMillis())
            .putExtra("isMUC", isMuc)
            .putExtra("isFCM", false)
        // The reply text comes back through RemoteInput, so the intent must stay mutable.
        val replyIntent = PendingIntent.getService(context, id, reply,
            PendingIntent.FLAG_UPDATE_CURRENT or (if (android.os.Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0))
        // The text the user types comes back in the RemoteInput results under the key
        // "key_text_reply".
        val replyAction = NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "Reply", replyIntent)
            .addRemoteInput(RemoteInput.Builder("key_text_reply").setLabel("Reply").build())
            .build()

        // The group key is the caller's notificationId argument, while the notification is posted
        // under the hash computed above.
        val builder = NotificationCompat.Builder(context, NotificationSetup.MESSAGES_CHANNEL_ID)
            .setSmallIcon(app.appIconRes)
            .setContentTitle(displayName)
            .setContentText(content)
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .addAction(replyAction)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(notificationId.toString())
        // DEFAULT_ALL asks for the default sound, vibration and lights. On Android versions with
        // notification channels, the channel's own settings decide these instead.
        if (withTone) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        } else {
            builder.setSilent(true)
        }
        Logger.debug("Notifying message %s of %s@%s", msgId, username, siteName)
        // Posting under an id already in use replaces that conversation's earlier notification.
        NotificationManagerCompat.from(context).notify(id, builder.build())
    }

    /** The conversation with [senderId] on [serverName] was answered: its notification goes. */
    @JvmStatic
    fun update(context: Context, senderId: String, serverName: String) {
        NotificationManagerCompat.from(context).cancel(notificationId(senderId, serverName))
    }
}
