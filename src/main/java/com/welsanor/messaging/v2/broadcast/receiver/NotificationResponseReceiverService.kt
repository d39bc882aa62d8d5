/*
 * Handles a reply typed into a message notification: the reply text and sender details arrive as
 * intent extras and are packed into Message objects queued on a Handler that runs on its own
 * background thread. onStartCommand resolves the conversation uid first, through the repository
 * when the intent lacks one, then queues a 10-second timeout, an optional connect, a
 * disconnect-or-stop check and the send itself. ServiceHandler dispatches those codes, sending
 * through the XMPP layer and storing messages on a coroutine scope. The timeout path reports and
 * stores a failed reply if sends are still pending, and the check paths re-queue themselves until
 * no reply or pending send remains, then stop the service.
 */
package com.welsanor.messaging.v2.broadcast.receiver

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.jobs.JoinGroup
import com.welsanor.messaging.v2.xmpp.XmppMessageUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.runOnUiThread

import unnamed.BitmapUtils
import unnamed.Logger
import unnamed.MessageNotifier
import unnamed.NotificationSetup
import unnamed.StringUtils

class NotificationResponseReceiverService : Service() {

    /**
     * Its looper backs serviceHandler, so every queued code is handled off the main thread, one
     * message at a time.
     */
    @Volatile
    private lateinit var handlerThread : HandlerThread
    private lateinit var serviceHandler: ServiceHandler

    /**
     * Queues at most one instance of a code: if one is already waiting, the call does nothing, so
     * replies in quick succession share one connect or disconnect check. A delay of 0 still goes
     * through the queue, behind messages already posted for the same time.
     */
    private fun scheduleMessage(message : Int, delay : Long = 0) {
        if (!serviceHandler.hasMessages(message)) {
            serviceHandler.sendEmptyMessageDelayed(message, delay)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.log("Notification service created")

        // Started before the handler is built, because getLooper only gives a looper once the
        // thread is running.
        handlerThread = HandlerThread("NotificationResponseReceiverService[ReplyThread]")
        handlerThread.start()
        serviceHandler = ServiceHandler(handlerThread.looper, this)
    }

    override fun onBind(intent: Intent): IBinder? {
        // We don't provide binding, so return null
        return null
    }

    override fun onDestroy() {
        Logger.log("Stop NotificationResponseReceiverService")
        // quit drops every message still queued, so any pending timeout, check or send posted to
        // serviceHandler is discarded when the service is destroyed.
        handlerThread.interrupt()
        handlerThread.quit()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log("Start handling reply message on %s", Thread.currentThread().name)
        // A null intent, as delivered on a sticky restart, skips all work here.
        intent?.run {
            // The typed reply comes as the notification's RemoteInput result, read below as an extra
            RemoteInput.getResultsFromIntent(this)?.let { putExtras(it) }
            val context = applicationContext
            val senderId = getStringExtra("com.welsanor.messages.msg.notification.sender.id") ?: ""
            val serverName = getStringExtra("com.welsanor.messages.msg.notification.server.name") ?: ""
            MessageNotifier.update(context, senderId, serverName)
            // With no extras the result is null, which is not equal to 0, so such an intent also
            // takes the first branch.
            val tc = extras?.getLong("com.welsanor.messages.msg.notification.conversation.uid", 0)
            if (tc != 0.toLong()){
                // The timeout fires after 10000 ms and carries the stanza id as obj, which
                // onMessageTimeout casts to String to look up the pending body.
                val message = Message()
                message.what = ON_TIME_OUT
                message.data = extras
                val conId = extras?.getLong("com.welsanor.messages.msg.notification.conversation.uid", 0)
                message.obj = getStringExtra("com.welsanor.messages.msg.notification.stanza.id")
                serviceHandler.sendMessageDelayed(message, 10000)

                // For a reply that came through FCM the connection is opened here and closed
                // later, so both a connect and a disconnect check are queued; otherwise only a
                // stop check is queued and the connection is left as it is.
                val isFCM = getBooleanExtra("isFCM", false)
                if (isFCM) {
                    if (!serviceHandler.hasMessages(CONNECT))
                        scheduleMessage(CONNECT)
                }
                if (isFCM) {
                    if (!serviceHandler.hasMessages(ON_DISCONNECT))
                        scheduleMessage(ON_DISCONNECT)
                }
                if (!isFCM) {
                    scheduleMessage(ON_STOP_SERVICE)
                }
                // SEND_REPLY is posted last, for the same time as the checks, so a check queued
                // above is handled first, still sees this reply waiting, and reschedules itself
                // instead of stopping. Example: an FCM reply queues CONNECT, ON_DISCONNECT,
                // SEND_REPLY; ON_DISCONNECT finds SEND_REPLY queued and retries after 6000 ms.
                val msg = Message()
                msg.data = intent.extras
                msg.what = SEND_REPLY
                msg.obj = getStringExtra("com.welsanor.messages.msg.notification.stanza.id")
                serviceHandler.sendMessage(msg)
            }else{
                // The conversation uid is not known yet, so look it up before scheduling the reply
                CoroutineScope(Dispatchers.Default + Job()).launch {
                    // The group or user is inserted first, and getConversation is then asked with
                    // that inserted record, the group for a MUC reply and the user otherwise, the
                    // other argument null.
                    val repository = MessageRepository.getInstance(this@NotificationResponseReceiverService)
                    val senderId = extras?.getString("com.welsanor.messages.msg.notification.sender.id") ?: ""
                    val serverName = extras?.getString("com.welsanor.messages.msg.notification.server.name") ?: ""
                    val isMUC = extras?.getBoolean("isMUC", false) ?: false
                    val conversation: Conversation

                    conversation = if (isMUC) {
                        repository.insertGroup(Group(senderId, serverName)).let { insertedGroup ->
                            repository.getConversation(insertedGroup, null)
                        }
                    } else {
                        repository.insertUser(User(senderId, serverName)).let { insertedUser ->
                            repository.getConversation(null, insertedUser)
                        }
                    }
                    // The uid is written into the intent before anything reads extras, so the
                    // bundles built below carry it; sendMessage and storeFailedMessage later read
                    // it as the conversation uid.
                    withContext(Dispatchers.Main){
                        val longtc = conversation.uid
                        intent.putExtra("com.welsanor.messages.msg.notification.conversation.uid", longtc)
                        val message = Message()
                        message.what = ON_TIME_OUT
                        message.data = extras
                        val conId = extras?.getLong("com.welsanor.messages.msg.notification.conversation.uid", 0)
                        message.obj = getStringExtra("com.welsanor.messages.msg.notification.stanza.id")
                        serviceHandler.sendMessageDelayed(message, 10000)

                        val isFCM = getBooleanExtra("isFCM", false)
                        if (isFCM) {
                            if (!serviceHandler.hasMessages(CONNECT))
                                scheduleMessage(CONNECT)
                        }
                        if (isFCM) {
                            if (!serviceHandler.hasMessages(ON_DISCONNECT))
                                scheduleMessage(ON_DISCONNECT)
                        }
                        if (!isFCM) {
                            scheduleMessage(ON_STOP_SERVICE)
                        }
                        val msg = Message()
                        msg.data = intent.extras
                        msg.what = SEND_REPLY
                        msg.obj = getStringExtra("com.welsanor.messages.msg.notification.stanza.id")
                        serviceHandler.sendMessage(msg)
                    }
                }
            }
        }
        // START_STICKY lets the system restart the service after it is killed, with a null intent
        // that the code above ignores.
        return START_STICKY
    }

    /**
     * Runs on the service's HandlerThread looper and turns each queued code into one step;
     * repository work and the XMPP send are moved onto scope, so handleMessage returns quickly and
     * later codes are not held up behind them.
     */
    @SuppressLint("RestrictedApi")
    class ServiceHandler(looper: Looper, private val context: Context)
        : Handler(looper) {

        private val job = Job()
        private val scope = CoroutineScope(Dispatchers.Default + job)

        /**
         * Codes other than the five in the companion object are ignored.
         */
        override fun handleMessage(msg: Message) {
            when(msg.what) {
                ON_TIME_OUT -> {
                    Logger.log("ON_TIME_OUT get called")
                    // obj is the stanza id set in onStartCommand; data is the whole extras bundle,
                    // needed later to rebuild the failure notification and the stored message.
                    val stanzaId = msg.obj as String
                    val data = msg.data
                    onMessageTimeout(stanzaId,data)
                }
                CONNECT -> {
                    Logger.log("CONNECT get called")
                    val manager = XmppConnectionUtils.getInstance(context)
                    manager.connect()
                }
                ON_DISCONNECT -> {
                    Logger.log("ON_DISCONNECT get called")
                    checkAndDisconnect(ON_DISCONNECT)
                }
                SEND_REPLY -> {
                    Logger.log("SEND_REPLY get called")
                    val data = msg.data
                    replyMessage(context, data)
                }
                ON_STOP_SERVICE -> {
                    Logger.log("ON_STOP_SERVICE get called")
                    checkAndDisconnect(ON_STOP_SERVICE)
                }
            }
        }


        /**
         * Does nothing when the bundle has no reply text. isFCM defaults to true here, unlike
         * onStartCommand where it defaults to false, so a bundle without the flag counts as FCM
         * here. For a group reply via FCM the group is inserted, then joined on the main thread,
         * and the send waits for the onJoined callback; every other case sends at once.
         */
        fun replyMessage(context: Context, data : Bundle) {


            val isFCM = data.getBoolean("isFCM", true)
            val m = data.getCharSequence("key_text_reply")
            m?.run {
                val senderId = data.getString("com.welsanor.messages.msg.notification.sender.id") ?: ""
                val serverName = data.getString("com.welsanor.messages.msg.notification.server.name") ?: ""
                val isMuc = data.getBoolean("isMUC", false)
                val tc = data.getLong("com.welsanor.messages.msg.notification.conversation.uid", 0)
                if (isMuc && isFCM) {
                    scope.launch {
                        val repository = MessageRepository.getInstance(context)
                        val group = Group(senderId, serverName)

                        val joinedGroup = repository.insertGroup(group)
                        withContext(Dispatchers.Main){
                            JoinGroup.join(context,joinedGroup, object :  JoinGroup.Callback{
                                override fun onJoined() {
                                    sendMessage(context, data, isFCM, m, tc)
                                }
                            })
                        }

                    }
                }else{
                    sendMessage(context, data, isFCM, m, tc)
                }
            }
        }
        /**
         * The XMPP send runs on scope with an empty final argument. Only non-FCM replies are also
         * written to the repository here, as a message in conversation tc from the current user's
         * uid, with a flag from StringUtils.matches on the sender id against "sms".
         */
        fun sendMessage(context: Context, data: Bundle, isFCM: Boolean, m : CharSequence, tc : Long) {
            val stanza = data.getString("com.welsanor.messages.msg.notification.stanza.id") ?: ""
            val senderUserId = data.getString("com.welsanor.messages.msg.notification.sender.id") ?: ""
            val senderServerName = data.getString("com.welsanor.messages.msg.notification.server.name") ?: ""
            val isMUC = data.getBoolean("isMUC", false)
            // getLong with no default gives 0 when the time extra is absent.
            val timestamp = data.getLong("com.welsanor.messages.msg.notification.time")


            scope.launch {
                val xmppController = XmppMessageUtils.getInstance(context)

                xmppController.sendMessage(
                    senderUserId,
                    stanza,
                    senderServerName,
                    m.toString(),
                    isMUC, "")
            }

            if (!isFCM) {
                val message = com.welsanor.messaging.v2.data.Message(stanza, tc, timestamp, m.toString(), "", Messaging.getCurrentUser(context).uid, StringUtils.matches(senderUserId, "sms", true))

                scope.launch {
                    val repository = MessageRepository.getInstance(context)
                    repository.insertMessage(message)
                }
            }



        }
        /**
         * Reports a failure only when the connection still has pending messages, using the body
         * stored for this stanza id; the Toast and notification go through runOnUiThread because
         * this runs on the handler thread. Then, if no other timeout is queued, this was the last
         * reply in flight, so the connection is closed and the service stopped. Example: two
         * replies 3 s apart give two timeouts; the first finds the second still queued and leaves
         * everything running.
         */
        fun onMessageTimeout(stanzaId: String, data : Bundle) {
            Logger.log("Message %s time out", stanzaId)
            val manager = XmppConnectionUtils.getInstance(context).pendingMessages()
            if (manager.hasPending()) {
                val nick = manager.getBody(stanzaId)
                context.applicationContext.runOnUiThread {
                    notifySendFailure(nick, data, context)
                }
            }
            if (!hasMessages(ON_TIME_OUT)) {
                XmppConnectionUtils.getInstance(context).disconnect()
                stopSelfService()
            }
        }
        /**
         * Clears every queued code first, so no retry, timeout or send runs after the stop
         * request.
         */
        fun stopSelfService() {
            removeCallbacksAndMessages(null)
            val intent = Intent(context, NotificationResponseReceiverService::class.java)
            context.stopService(intent)
        }

        /**
         * Stops only when no SEND_REPLY is queued and the connection has nothing pending. The
         * connection is closed only for an ON_DISCONNECT check made while the app is not in the
         * foreground, so an open app keeps its connection; an ON_STOP_SERVICE check never
         * disconnects.
         */
        fun checkAndDisconnect(typeDisconnect : Int) {
            if (!hasMessages(SEND_REPLY) && !XmppConnectionUtils.getInstance(context).pendingMessages().hasPending()) {
                if(!isAppInForeground() && typeDisconnect == ON_DISCONNECT) {
                    Logger.log("Try close xmpp connection")
                    XmppConnectionUtils.getInstance(context).disconnect()
                }
                stopSelfService()
            } else {
                Logger.log("There is remaining messages, check again in 1 sec")
                // Retries after 20000*3/10 = 6000 ms. The retry keeps the same check type,
                // so a stop check that has to wait stays a stop check.
                sendEmptyMessageDelayed(typeDisconnect, 20000*3 / 10)
            }
        }
        /**
         * Judges by the first entry of runningAppProcesses only, treating importance at or below
         * IMPORTANCE_FOREGROUND as foreground. Returns false when the manager or the process list
         * is null.
         */
        fun isAppInForeground(): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            if (activityManager != null) {
                val appProcesses = activityManager.runningAppProcesses
                if (appProcesses != null) {
                    val importance = appProcesses[0].importance
                    return importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                }
            } else {
                Logger.log("ActivityManager is null.")
            }
            return false
        }
        /**
         * Joins the two strings with @ and hashes the result, so a given pair always maps to the
         * same id; for example "u1" and "s1" give "u1@s1".hashCode().
         */
        @SuppressLint("RestrictedApi")
        private fun notificationId(fullJid: String, conversationId: String): Int {
            return "$fullJid@$conversationId".hashCode()
        }
        /**
         * message is the body taken from the pending list for the timed-out stanza. The
         * notification is posted and then cancelled under the same id built from sender id and
         * server name, and the reply is then stored through storeFailedMessage.
         */
        private fun notifySendFailure( message: String, data : Bundle, context: Context) {
            Toast.makeText(context, "Failed sending $message", Toast.LENGTH_LONG).show()
            val isMuc = data.getBoolean("isMUC", false)
            val senderUserId = data.getString("com.welsanor.messages.msg.notification.sender.id") ?: ""
            val tc = data.getCharSequence("key_text_reply")
            val  senderServerName = data.getString("com.welsanor.messages.msg.notification.server.name") ?: ""
            val senderName = data.getString("com.welsanor.messages.msg.notification.sender.name") ?: ""
            val channelId = data.getString("com.welsanor.messages.msg.notification.channel.id") ?: ""

            val largeIcon = BitmapUtils.decodeResource(context.resources, R.drawable.ic_launcher, 200, 200)

            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(Messaging.getInstance().getConfig().getSmallIcon())
                .setLargeIcon(largeIcon)
                .setContentText("Failed sending \"$message\"")
                .setAutoCancel(false)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentTitle(senderName)
            val notification = builder.build()

            NotificationSetup.prepare(context)
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(notificationId(senderUserId, senderServerName), notification)

            notificationManager.cancel(notificationId(senderUserId, senderServerName))
            storeFailedMessage(context,data)
        }
        /**
         * Rebuilds the reply from the bundle as sendMessage does, but takes the conversation uid
         * from the bundle instead of a parameter and marks the message Failed before inserting it
         * on scope.
         */
        fun storeFailedMessage(context: Context,data : Bundle){
            val stanza = data.getString("com.welsanor.messages.msg.notification.stanza.id") ?: ""
            val senderUserId = data.getString("com.welsanor.messages.msg.notification.sender.id") ?:""
            val senderServerName = data.getString("com.welsanor.messages.msg.notification.server.name")
            val isMUC = data.getBoolean("isMUC", false)
            val timestamp = data.getLong("com.welsanor.messages.msg.notification.time")
            val conversationTC = data.getLong("com.welsanor.messages.msg.notification.conversation.uid", 0L)
            Logger.log("here is storeFailedMessage: $conversationTC")
            val tc = data.getCharSequence("key_text_reply")

            val message = com.welsanor.messaging.v2.data.Message(stanza, conversationTC, timestamp, tc.toString(), "", Messaging.getCurrentUser(context).uid, StringUtils.matches(senderUserId, "sms", true))
            message.state = MessageState.Failed.value
            scope.launch {
                val repository = MessageRepository.getInstance(context)
                repository.insertMessage(message)
            }
        }
    }

    /**
     * Codes are only compared for equality through what and hasMessages, so each must stay
     * distinct; their numeric order has no effect on handling.
     */
    companion object {
        const val SEND_REPLY = 2
        const val ON_DISCONNECT = 3
        const val ON_TIME_OUT = 5
        const val CONNECT = 1
        const val ON_STOP_SERVICE = 4
    }
}
