/*
 * Acts as the one process-wide gateway between the chat window and the message store, turning
 * stored MessageDetails into y40 items and back. Every store call is wrapped in runBlocking, so
 * each method blocks its calling thread until the store answers. g0 resolves a user or group to
 * its conversation, reads every page and sorts them; d0 loads one message; E0 inserts an outgoing
 * message; M0, c1 and x update or delete. The instance comes from V.
 */
package unnamed

import android.content.Context
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.source.MessageRepository
import kotlinx.coroutines.runBlocking
import java.util.Date

/**
 * The chat window's messages ([y40]) in the signed-in user's message store ([MessageRepository]):
 * a conversation's messages, one message, the messages the user sends, read flags and deletion.
 */
class l20 private constructor(context: Context) {

    private val context: Context = context.applicationContext

    private val repository: MessageRepository
        get() = MessageRepository.getInstance(context)

    /**
     * The stored message [messageId], its [y40.c] the sender; null when it is not stored.
     */
    fun d0(messageId: String?): y40? {
        if (messageId.isNullOrEmpty()) return null
        val details = runBlocking { repository.dataSource.getMessageDetailsById(messageId) } ?: return null
        // With a null id and server, toItem takes both from the stored sender, and the item gets
        // no group sender h.
        return toItem(details, null, null, false)
    }

    /**
     * The messages of the conversation with the user or group [otherId] of [serverName], oldest
     * first; empty when there is no such conversation.
     */
    fun g0(otherId: String?, serverName: String?): ArrayList<y40> {
        val items = ArrayList<y40>()
        if (otherId.isNullOrEmpty()) return items
        val server = serverName ?: ""
        val dataSource = repository.dataSource
        // The group is looked up first, so an id that names both a stored group and a user opens
        // the group's conversation.
        val group = runBlocking { dataSource.getGroup(otherId, server) }
        val conversationUid = runBlocking {
            if (group != null) {
                dataSource.getConversationByGroup(group.uid)?.conversation?.uid
            } else {
                dataSource.getUser(otherId, server)?.let { dataSource.getConversationByUser(it.uid)?.conversation?.uid }
            }
        } ?: return items
        // Reads page after page until one is shorter than PAGE_SIZE; 120 messages take pages of
        // 50, 50 and 20, while exactly 100 take a fourth, empty read.
        val pages = ArrayList<MessageDetails>()
        var page = 0L
        while (true) {
            val current = runBlocking { dataSource.getMessagesPage(conversationUid, page) }
            pages.addAll(current)
            if (current.size < PAGE_SIZE) break
            page++
        }
        // Messages without a date sort as time 0, so they come first.
        pages.sortWith(compareBy { it.message.dateTime?.time ?: 0L })
        pages.forEach { items.add(toItem(it, otherId, server, group != null)) }
        return items
    }

    /**
     * Stores a message the user sends ([y40.a] false) in its conversation (a group when it has a
     * sender [y40.h] or the group is stored), with its file and place.
     */
    fun E0(item: y40) {
        val server = item.serverName ?: ""
        // A message counts as a group message when it has a sender h or its c names a stored
        // group; null ids become "" for the lookup.
        val isGroup = item.h != null || repository.groupExists(item.c ?: "", server)
        val conversation = repository.getConversationByJID(item.c ?: "", server, isGroup)
        val self = Messaging.getCurrentUser(context)
        // A missing date becomes now and missing text becomes ""; the message is stored with the
        // current user's uid.
        val message = Message(item.b, conversation.uid, item.c() ?: Date(), item.g ?: "", item.e(), item.f(),
            item.a, item.j, self.uid, false)
        // The message is inserted before its attachment and location, which both carry its id
        // item.b; the attachment is copied with inMessageId set to that id.
        runBlocking {
            repository.insertMessage(message)
            item.e?.let { repository.dataSource.insertAttachment(it.attachment.copy(inMessageId = item.b)) }
            item.d()?.let { repository.dataSource.insertLocation(Location(item.b, it.isLive, it.latitude, it.longitude)) }
        }
    }

    /** Stores the item's read flag [y40.j]. */
    fun c1(item: y40) {
        M0(item.b, item.j)
    }

    /** Stores whether the message [messageId] was read. */
    fun M0(messageId: String?, isRead: Boolean) {
        if (messageId.isNullOrEmpty()) return
        runBlocking {
            val message = repository.dataSource.getMessage(messageId) ?: return@runBlocking
            message.isRead = isRead
            repository.dataSource.updateMessage(message)
        }
    }

    /** Deletes the message [messageId]; false when it could not be deleted. */
    fun x(messageId: String?): Boolean {
        if (messageId.isNullOrEmpty()) return false
        // Any exception from the store is logged and reported as false, so callers need no try
        // block.
        return try {
            runBlocking { repository.dataSource.deleteMessageById(messageId) }
            true
        } catch (e: Exception) {
            Logger.error("Deleting message %s failed: %s", messageId, e.toString())
            false
        }
    }

    private fun toItem(details: MessageDetails, otherId: String?, serverName: String?, isGroup: Boolean): y40 {
        val message = details.message
        // Given ids override the sender's id and server from the details, so every item of a
        // conversation carries that conversation's peer or group.
        val item = y40(message.messageId, message.isIncoming, otherId ?: details.user.id,
            serverName ?: details.user.serverName, message.dateTime, message.body, message.isRead,
            message.replyMessageId)
        item.m(message.state)
        item.details = details
        if (isGroup) {
            item.h = details.user.id
        }
        details.attachment?.let {
            item.e = v20(it, message.isIncoming)
            item.m = message.body
        }
        details.location?.let { item.l(LocationPacketExtension(it.latitude, it.longitude, it.isLive)) }
        // A system message's rendered text goes into k, which makes the chat row a centered notice
        // without a sender or state.
        details.systemMessage?.let { item.k = it.display(context) }
        return item
    }

    companion object {
        private const val PAGE_SIZE = 50

        @Volatile
        private var instance: l20? = null

        @JvmStatic
        fun V(context: Context): l20 = instance ?: synchronized(this) {
            instance ?: l20(context).also { instance = it }
        }
    }
}
