package com.welsanor.messaging.v2.xmpp

import android.content.Context
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.source.MessageRepository
import org.jivesoftware.smack.packet.Message
import org.jxmpp.jid.impl.JidCreate
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jivesoftware.smackx.iqlast.packet.LastActivity
import unnamed.Logger
import unnamed.ReadConversationPacketExtension
import unnamed.ViewConversationPacketExtension
import unnamed.ReplyToPacketExtension
import unnamed.UnarchivePacketExtension

/**
 * Sends the chat's messages over the XMPP connection.
 */
class XmppMessageUtils private constructor(private val context: Context) {

    /**
     * Sends [body] to the user [targetId] (or the group, when [isGroup]) on the server
     * [serverName] under [stanzaId], replying to [replyTo] unless it is "". The message is pending
     * until it has been sent; then its stored copy is marked sent.
     */
    fun sendMessage(targetId: String, stanzaId: String, serverName: String, body: String, isGroup: Boolean, replyTo: String) {
        sendMessage(targetId, stanzaId, serverName, body, isGroup, replyTo, null)
    }

    /** As above, with [extension] (a location, say) in the message. */
    fun sendMessage(targetId: String, stanzaId: String, serverName: String, body: String, isGroup: Boolean,
                    replyTo: String, extension: ExtensionElement?) {
        val to = if (isGroup) {
            DomainManager.buildConferenceAddress(context, targetId, serverName)
        } else {
            DomainManager.buildServerAddress(context, targetId, serverName)
        }
        val message = Message(JidCreate.from(to), if (isGroup) Message.Type.groupchat else Message.Type.chat)
        message.stanzaId = stanzaId
        message.body = body
        if (replyTo.isNotEmpty()) {
            message.addExtension(ReplyToPacketExtension(replyTo))
        }
        if (extension != null) {
            message.addExtension(extension)
        }
        val connectionUtils = XmppConnectionUtils.getInstance(context)
        connectionUtils.pendingMessages().add(stanzaId, body)
        if (connectionUtils.sendStanza(message)) {
            connectionUtils.pendingMessages().remove(stanzaId)
            MessageRepository.getInstance(context).updateMessageState(stanzaId, MessageState.Sent.value)
        } else {
            Logger.warn("Message %s not sent yet", stanzaId)
        }
    }

    /**
     * Tells the local user's other devices that the conversation with [targetId] (a group when
     * [isGroup]) is out of the archive again.
     */
    fun notifyConversationUpdate(context: Context, targetId: String, serverName: String, isGroup: Boolean) {
        val target = if (isGroup) {
            DomainManager.buildConferenceAddress(context, targetId, serverName)
        } else {
            DomainManager.buildServerAddress(context, targetId, serverName)
        }
        val self = Messaging.getInstance().getSelfBareJID(context)
        val message = Message(JidCreate.from(self), Message.Type.normal)
        message.stanzaId = Messaging.getInstance().generateStanzaId(context)
        message.addExtension(UnarchivePacketExtension(target))
        XmppConnectionUtils.getInstance(context).sendStanza(message)
    }

    /**
     * The conversation with [targetId] (a group when [isGroup]) was seen up to the message
     * [messageId]: the user's other devices mark it read, and the other side (or the group) learns
     * that it was read now.
     */
    fun sendViewAndReadExtension(context: Context, targetId: String, serverName: String, messageId: String, isGroup: Boolean) {
        val target = if (isGroup) {
            DomainManager.buildConferenceAddress(context, targetId, serverName)
        } else {
            DomainManager.buildServerAddress(context, targetId, serverName)
        }
        val connectionUtils = XmppConnectionUtils.getInstance(context)
        val view = Message(JidCreate.from(Messaging.getInstance().getSelfBareJID(context)), Message.Type.normal)
        view.stanzaId = Messaging.getInstance().generateStanzaId(context)
        view.addExtension(ViewConversationPacketExtension(target, isGroup))
        connectionUtils.sendStanza(view)
        val read = Message(JidCreate.from(target), if (isGroup) Message.Type.groupchat else Message.Type.chat)
        read.stanzaId = Messaging.getInstance().generateStanzaId(context)
        read.addExtension(ReadConversationPacketExtension(target, System.currentTimeMillis().toString()))
        connectionUtils.sendStanza(read)
        Logger.debug("Conversation %s read up to %s", target, messageId)
    }

    /** How long the user [jid] has been idle (XEP-0012); throws when it cannot be asked. */
    fun getLastActivity(jid: String): LastActivity {
        val connection = XmppConnectionUtils.getInstance(context).getConnection()
            ?: throw SmackException.NotConnectedException()
        return LastActivityManager.getInstanceFor(connection).getLastActivity(JidCreate.from(jid))
    }

    companion object {
        @Volatile
        private var instance: XmppMessageUtils? = null

        @JvmStatic
        fun getInstance(context: Context): XmppMessageUtils {
            return instance ?: synchronized(this) {
                instance ?: XmppMessageUtils(context.applicationContext).also { instance = it }
            }
        }
    }
}
