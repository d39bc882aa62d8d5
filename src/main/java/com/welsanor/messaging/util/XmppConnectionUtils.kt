/*
 * Owns the app's single XMPP connection. start posts connect to a handler. connect builds a
 * configuration from the profile and the stored host and port, adds a listener that hands each
 * received Message to ChatMessageManager, logs in, then resends stanzas queued while offline.
 * Every state change is stored and broadcast locally. sendStanza queues a stanza in ResendManager
 * whenever the connection is not logged in. init registers the server's element parsers and must
 * run before messages arrive for them to be parsed into those classes.
 */
package com.welsanor.messaging.util

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.extensions.CommandExtension
import com.welsanor.messaging.extensions.GroupPacketExtension
import com.welsanor.messaging.extensions.ImExtension
import com.welsanor.messaging.extensions.ImExtensionProvider
import com.welsanor.messaging.extensions.MUCExtension
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.DefaultExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MultiUserChat
import org.xmlpull.v1.XmlPullParser
import unnamed.ArchivePacketExtension
import unnamed.AttachmentPacketExtension
import unnamed.AvatarPacketExtension
import unnamed.BlockPacketExtension
import unnamed.ChatMessageManager
import unnamed.CrossSitePacketExtension
import unnamed.DomainUtils
import unnamed.KickPacketExtension
import unnamed.KickedPacketExtension
import unnamed.LocationPacketExtension
import unnamed.Logger
import unnamed.OutgoingPacketExtension
import unnamed.ReadConversationPacketExtension
import unnamed.RecipientExtension
import unnamed.ReplyToPacketExtension
import unnamed.ScreenSharingPacketExtension
import unnamed.TitlePacketExtension
import unnamed.UnarchivePacketExtension
import unnamed.ViewConversationPacketExtension
import java.util.LinkedHashMap

/**
 * The XMPP connection of the signed-in user to the chat server at the host and port set with
 * [setHost] and [setPort]. Connecting, logging in and sending run on the looper given to [start];
 * received messages go to ChatMessageManager.
 */
class XmppConnectionUtils private constructor(private val context: Context) {

    /**
     * Set by start and cleared by release; volatile because it is written and read on different
     * threads.
     */
    @Volatile
    private var handler: Handler? = null

    /**
     * Replaced on every connect and null after stop; volatile because sends read it on other
     * threads while only connect holds the object's lock.
     */
    @Volatile
    private var connection: XMPPTCPConnection? = null

    /**
     * Outlives any one connection, so stanzas queued on one connection are sent by the next one
     * that logs in.
     */
    private val resendManager = ResendManager()
    /**
     * This class only removes entries from it: each stanza resent after a login has its id taken
     * out.
     */
    private val pendingMessages = PendingMessages()

    /** Where the chat connection stands, as the main screen's chat tab shows it. */
    enum class State { Connecting, Connected, Disconnected, InstantDisconnected, WaitingForNetwork, WaitingForRetry }

    /**
     * Starts as Disconnected and changes only through setState.
     */
    @Volatile
    private var state = State.Disconnected

    fun getState(): State = state

    /** Keeps [newState] and tells the screens ("xmppStateResult" with the state as "xmppState"). */
    private fun setState(newState: State) {
        // Stored before the broadcast, so a receiver that calls getState sees the new value;
        // LocalBroadcastManager reaches only receivers in this app's process.
        state = newState
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("xmppStateResult").putExtra("xmppState", newState))
    }

    /**
     * Added as an async listener, so it runs on Smack's own threads, not the handler's; each
     * message is passed on as a one-element list.
     */
    private val messageListener = StanzaListener { stanza ->
        if (stanza is Message) {
            ChatMessageManager.getInstance(context).handleXmppMessages(listOf(stanza))
        }
    }

    /** Connects and logs in on [looper]'s thread; later sends run there too. */
    fun start(looper: Looper) {
        // Each start makes a new handler; a looper from an earlier start is not quit here, only by
        // release.
        val newHandler = Handler(looper)
        handler = newHandler
        // Posted, so start returns at once and connecting runs on the looper's thread.
        newHandler.post { connect() }
    }

    /**
     * Connects and logs in with the profile's user and password, on the calling thread, unless
     * already logged in. A failure is logged; the connection stays closed.
     */
    @Synchronized
    fun connect() {
        // Read once into a local, so the check and the disconnect act on the same object even if
        // another thread changes the field.
        val current = connection
        // Only a connection that is both open and logged in is kept; one that is open but not
        // logged in is closed and replaced.
        if (current != null && current.isConnected && current.isAuthenticated) {
            return
        }
        current?.disconnect()
        setState(State.Connecting)
        try {
            // The listener is added before connect and login, so no message is missed between
            // logging in and listening.
            val newConnection = XMPPTCPConnection(buildConfiguration())
            newConnection.addAsyncStanzaListener(messageListener, StanzaTypeFilter.MESSAGE)
            // Stored before connecting, so getConnection, disconnect and stop, which are not
            // synchronized, can reach it while connect and login block.
            connection = newConnection
            newConnection.connect()
            newConnection.login()
            Logger.info("XMPP logged in as %s", newConnection.user)
            setState(State.Connected)
            // Queued stanzas are sent on this thread, only after Connected is broadcast; each one
            // sent has its id removed from pendingMessages.
            resendManager.resend(newConnection) { pendingMessages.remove(it.stanzaId) }
        } catch (e: Exception) {
            Logger.error(e, "XMPP connection to %s:%s failed", getHost(context), getPort(context))
            setState(State.Disconnected)
        }
    }

    /**
     * Built fresh on every call, so a new user, password, host or port applies at the next
     * connect. TLS is used when the server offers it, and no presence is sent on login.
     */
    private fun buildConfiguration(): XMPPTCPConnectionConfiguration {
        val builder = XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(Profile.getUsername(context), Profile.getPassword(context))
            .setXmppDomain(DomainUtils.getDomain(context))
            .setHost(getHost(context))
            .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
            .setSendPresence(false)
        // A port that is not a number is ignored and the builder's default stays: "5223" sets
        // 5223, while "abc" sets nothing.
        getPort(context).toIntOrNull()?.let { builder.setPort(it) }
        return builder.build()
    }

    /** Closes the connection and opens it again, to the host and port now set. */
    fun reconnect() {
        disconnect()
        connect()
    }

    fun disconnect() {
        connection?.disconnect()
        if (state != State.Disconnected) setState(State.Disconnected)
    }

    /** Closes the connection; it is opened again by the next [start] or [connect]. */
    fun stop() {
        disconnect()
        // The listener comes off the old object and the field is cleared, so the next connect
        // builds a new connection.
        connection?.removeAsyncStanzaListener(messageListener)
        connection = null
    }

    /** Ends the thread the connection worked on. */
    fun release() {
        // quitSafely lets messages already due run and then ends the loop; later posts to that
        // handler are dropped.
        handler?.looper?.quitSafely()
        handler = null
    }

    fun getConnection(): XMPPTCPConnection? = connection

    fun getResendManager(): ResendManager = resendManager

    /** Messages sent and not yet confirmed by the server. */
    fun pendingMessages(): PendingMessages = pendingMessages

    /**
     * Sends the stanza now when logged in, else keeps it for the next login. Returns whether it was
     * sent now.
     */
    /**
     * Sends [stanza]; a message to a group through its room [muc] when one is given (as the room
     * rewrites it), otherwise as sendStanza does.
     */
    fun sendStanza(stanza: Stanza, muc: MultiUserChat?): Boolean {
        // The room is used only for a Message when a room is given and the connection is logged
        // in. Otherwise, or when the room send throws, the plain sendStanza path runs, which may
        // queue the stanza.
        if (muc != null && stanza is Message && connection?.isAuthenticated == true) {
            try {
                muc.sendMessage(stanza)
                return true
            } catch (e: Exception) {
                Logger.warn("Room message %s not sent through the room: %s", stanza.stanzaId, e.toString())
            }
        }
        return sendStanza(stanza)
    }

    fun sendMessage(message: Message, muc: MultiUserChat?): Boolean = sendStanza(message, muc)

    /**
     * Only NotConnectedException and InterruptedException are caught. Both leave the stanza queued
     * and return false, as does a connection that is absent or not logged in.
     */
    fun sendStanza(stanza: Stanza): Boolean {
        val current = connection
        if (current != null && current.isAuthenticated) {
            try {
                current.sendStanza(stanza)
                return true
            } catch (e: SmackException.NotConnectedException) {
                Logger.warn("Not connected, %s kept to resend", stanza.stanzaId)
            } catch (e: InterruptedException) {
                // The interrupt flag is set again so the caller's thread still sees the
                // interruption.
                Thread.currentThread().interrupt()
            }
        }
        resendManager.add(stanza)
        return false
    }

    /**
     * Stanzas that could not be sent, sent again in the order they were kept once the connection
     * logs in.
     */
    class ResendManager {
        /**
         * Guarded by this object's lock; add, isSending and the snapshot in resend all take it.
         */
        private val queue = ArrayList<Stanza>()

        /**
         * True while resend runs, so isSending reports work even after the queue has been emptied
         * into the snapshot.
         */
        @Volatile
        private var sending = false

        @Synchronized
        fun add(stanza: Stanza) {
            queue.add(stanza)
        }

        /** Whether stanzas are kept to send, or being sent. */
        @Synchronized
        fun isSending(): Boolean = sending || queue.isNotEmpty()

        /** Sends the kept stanzas; [onSent] is told of each one sent. */
        fun resend(connection: XMPPConnection, onSent: (Stanza) -> Unit) {
            // The queue is copied and cleared under the lock, so stanzas added during sending go
            // into the emptied queue and are not sent twice.
            val toSend = synchronized(this) {
                sending = true
                val copy = ArrayList(queue)
                queue.clear()
                copy
            }
            try {
                // Stops at the first failure. With five kept and the third failing, the first two
                // reach onSent, and stanzas three to five go back behind anything added meanwhile.
                toSend.forEachIndexed { index, stanza ->
                    try {
                        connection.sendStanza(stanza)
                        onSent(stanza)
                    } catch (e: Exception) {
                        Logger.warn("Resend of %s failed: %s", stanza.stanzaId, e.message)
                        synchronized(this) { queue.addAll(toSend.subList(index, toSend.size)) }
                        // A non-local return from resend; the finally block still resets sending.
                        return
                    }
                }
            } finally {
                sending = false
            }
        }
    }

    /**
     * The text of each message sent and not yet confirmed, by stanza id.
     */
    class PendingMessages {
        /**
         * Insertion-ordered; adding an id again replaces its text and keeps its place.
         */
        private val bodies = LinkedHashMap<String, String>()

        @Synchronized
        fun add(stanzaId: String, body: String) {
            bodies[stanzaId] = body
        }

        @Synchronized
        fun remove(stanzaId: String) {
            bodies.remove(stanzaId)
        }

        @Synchronized
        fun hasPending(): Boolean = bodies.isNotEmpty()

        /** The text sent under the id, "" when it is not pending. */
        @Synchronized
        fun getBody(stanzaId: String): String = bodies[stanzaId] ?: ""
    }

    /**
     * Reads the chat server's "unread" and "read" elements into a DefaultExtensionElement, one
     * value per child element.
     */
    private class ValuesProvider(private val elementName: String) : ExtensionElementProvider<DefaultExtensionElement>() {
        /**
         * Reads each child's text with nextText, keyed by the child's name, so
         * <unread><a>1</a><b>2</b></unread> gives a=1 and b=2. The loop ends at the element's own
         * end tag, found by its depth, or at the end of the document.
         */
        override fun parse(parser: XmlPullParser, initialDepth: Int): DefaultExtensionElement {
            val extension = DefaultExtensionElement(elementName, ImExtension.NAMESPACE)
            while (true) {
                val event = parser.next()
                if (event == XmlPullParser.START_TAG) {
                    val name = parser.name
                    extension.setValue(name, parser.nextText())
                } else if (event == XmlPullParser.END_TAG && parser.depth == initialDepth) {
                    break
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break
                }
            }
            return extension
        }
    }

    companion object {
        /**
         * Keys in the default shared preferences for the host and port that override the defaults.
         */
        private const val HOST_KEY = "com.welsanor.messaging.util.XmppConnectionUtils.HOST"
        private const val PORT_KEY = "com.welsanor.messaging.util.XmppConnectionUtils.PORT"

        @Volatile
        private var instance: XmppConnectionUtils? = null

        @JvmStatic
        fun getInstance(context: Context): XmppConnectionUtils {
            // Same double-checked creation as the other singletons; only the application context
            // is kept.
            return instance ?: synchronized(this) {
                instance ?: XmppConnectionUtils(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Teaches the XMPP parser the chat server's own elements, so received messages carry them
         * as their extension classes.
         */
        @JvmStatic
        fun init() {
            // ProviderManager is process-wide, so these parsers apply to every connection;
            // registering under the same element name and namespace again replaces the earlier
            // parser.
            val ns = ImExtension.NAMESPACE
            ProviderManager.addExtensionProvider("outgoing", ns, ImExtensionProvider { OutgoingPacketExtension() })
            ProviderManager.addExtensionProvider(CrossSitePacketExtension.getElementName(), ns, ImExtensionProvider { CrossSitePacketExtension() })
            ProviderManager.addExtensionProvider("kick", ns, ImExtensionProvider { KickPacketExtension() })
            ProviderManager.addExtensionProvider("kicked", ns, ImExtensionProvider { KickedPacketExtension() })
            ProviderManager.addExtensionProvider("title", ns, ImExtensionProvider { TitlePacketExtension() })
            ProviderManager.addExtensionProvider("muc", ns, ImExtensionProvider { MUCExtension() })
            ProviderManager.addExtensionProvider("attachment", ns, ImExtensionProvider { AttachmentPacketExtension() })
            ProviderManager.addExtensionProvider("view-conversation", ns, ImExtensionProvider { ViewConversationPacketExtension() })
            ProviderManager.addExtensionProvider("read-conversation", ns, ImExtensionProvider { ReadConversationPacketExtension() })
            ProviderManager.addExtensionProvider("reply-to", ns, ImExtensionProvider { ReplyToPacketExtension() })
            ProviderManager.addExtensionProvider("block", ns, ImExtensionProvider { BlockPacketExtension() })
            ProviderManager.addExtensionProvider("screensharing", ns, ImExtensionProvider { ScreenSharingPacketExtension() })
            ProviderManager.addExtensionProvider("avatar", ns, ImExtensionProvider { AvatarPacketExtension() })
            ProviderManager.addExtensionProvider("group", ns, ImExtensionProvider { GroupPacketExtension() })
            ProviderManager.addExtensionProvider("command", ns, ImExtensionProvider { CommandExtension() })
            ProviderManager.addExtensionProvider("location", ns, ImExtensionProvider { LocationPacketExtension() })
            ProviderManager.addExtensionProvider(ArchivePacketExtension.getElementName(), ns, ImExtensionProvider { ArchivePacketExtension() })
            ProviderManager.addExtensionProvider(UnarchivePacketExtension.getElementName(), ns, ImExtensionProvider { UnarchivePacketExtension() })
            ProviderManager.addExtensionProvider("recipient", ns, ImExtensionProvider { RecipientExtension() })
            // These two are read with ValuesProvider instead of an extension class of their own.
            ProviderManager.addExtensionProvider("unread", ns, ValuesProvider("unread"))
            ProviderManager.addExtensionProvider("read", ns, ValuesProvider("read"))
        }

        private fun preferences(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

        /** The chat server's host; the profile's server address until one is set. */
        @JvmStatic
        fun getHost(context: Context): String =
            preferences(context).getString(HOST_KEY, null) ?: Profile.getServerAddress(context)

        @JvmStatic
        fun setHost(host: String, context: Context) {
            // apply writes in the background, and the new host is used from the next connect on,
            // so a reconnect is needed for it to take effect at once.
            preferences(context).edit().putString(HOST_KEY, host).apply()
        }

        /** The chat server's port; "5222" until one is set. */
        @JvmStatic
        fun getPort(context: Context): String = preferences(context).getString(PORT_KEY, null) ?: "5222"

        @JvmStatic
        fun setPort(context: Context, port: String) {
            // The argument order differs from setHost: context first, then port.
            preferences(context).edit().putString(PORT_KEY, port).apply()
        }
    }

    /** Whether the connection to the chat server is open. */
    fun isConnected(): Boolean = connection?.isConnected == true

    /** How the connection is made: the chat server, the profile's user and password. */
    fun getConfiguration(): XMPPTCPConnectionConfiguration = buildConfiguration()
}
