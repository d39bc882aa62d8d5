package com.welsanor.messaging.v2.xmpp

import android.content.Context
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.source.MessageRepository
import org.jivesoftware.smack.packet.Message
import org.jxmpp.jid.impl.JidCreate
import unnamed.Logger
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
