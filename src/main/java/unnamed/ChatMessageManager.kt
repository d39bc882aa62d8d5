/*
 * Is the app-wide sink for chat messages. Live stanzas, fetched JSON batches and archive pages all
 * end in handleXmppMessages, which starts a HandleXmppMessagesTask on the main thread. The task
 * calls back into the PacketExtensionCallback methods for the extensions it meets, and each one
 * updates the message repository, mostly inside runBlocking on the calling thread. fetchingBatches
 * counts JSON batches in flight and broadcasts when fetching starts or stops. Archive paging runs
 * on a new thread and reports on the main thread whether the server has more. One instance exists
 * per process, built from the application context.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.extensions.GroupPacketExtension
import com.welsanor.messaging.extensions.MUCExtension
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.jobs.JoinGroup
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import org.json.JSONArray
import org.jxmpp.jid.impl.JidCreate

/**
 * Takes in the messages the chat receives, live over XMPP or fetched as JSON from the server, and
 * has HandleXmppMessagesTask store them. Acts on the chat server's extensions the task finds:
 * group membership and names, receipts, conversations read or viewed on other devices.
 */
class ChatMessageManager private constructor(private val context: Context) :
    HandleXmppMessagesTask.PacketExtensionCallback, HandleXmppMessagesTask.HandleXmppMessagesResponse {

    /**
     * Used both to start the handling task and to deliver archive callbacks on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Fetched from MessageRepository.getInstance on every use instead of being stored.
     */
    private val repository: MessageRepository
        get() = MessageRepository.getInstance(context)

    /**
     * Messages fetched from the server as JSON (keys fromJid, toJid, xml, time, receivedAt, readAt,
     * isRead); [isGroup] tells whether they are a group's.
     */
    fun processIncomingMessages(messages: JSONArray, isGroup: Boolean) {
        Logger.debug("Processing %d fetched %s messages", messages.length(), if (isGroup) "group" else "private")
        // The count rises before the task starts, so isFetching is already true while the batch is
        // parsed.
        setFetching(fetchingBatches + 1)
        MessageProcessingTask(context, messages, Messaging.getInstance().getSelfBareJID(context), false, false,
            MessageProcessingTask.ResultCallback { processed ->
                handleXmppMessages(processed)
                // The count falls once the parsed stanzas are handed on; their storing, posted to
                // the main thread, may still be pending.
                setFetching(fetchingBatches - 1)
            }).execute()
    }

    /** Fetched batches still being processed. */
    private var fetchingBatches = 0

    /** Messages fetched from the server are still being processed (the chat tab says so). */
    fun isFetching(): Boolean = fetchingBatches > 0

    /**
     * Broadcasts only when isFetching flips. With two batches, 0 to 1 sends true, 1 to 2 and 2 to
     * 1 send nothing, and 1 to 0 sends false. The extra's key is the action string plus
     * _IS_FETCHING_EXTRA.
     */
    private fun setFetching(batches: Int) {
        val was = isFetching()
        fetchingBatches = batches
        if (was != isFetching()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(FETCHING_ACTION)
                .putExtra("${FETCHING_ACTION}_IS_FETCHING_EXTRA", isFetching()))
        }
    }

    /** Stores a batch of received stanzas, in the order given. */
    fun handleXmppMessages(messages: List<Message>) {
        if (messages.isEmpty()) return
        // The task is started on the main thread, as it expects.
        mainHandler.post { HandleXmppMessagesTask(context, messages, this, this).start() }
    }

    /** Tells whether the server had no more messages ([isFinish]) once a page was fetched. */
    interface ChatMessageFetchCallback {
        fun onComplete(isFinish: Boolean)
    }

    /**
     * Fetches from the server's archive (XEP-0313) up to [max] messages exchanged with the user
     * [userId] on [serverName] before the message [oldestId] ("" for the newest), and stores them.
     */
    fun loadMessages(userId: String?, oldestId: String, max: Int, serverName: String?, callback: ChatMessageFetchCallback) {
        // With no user there is nothing to fetch, so paging is reported finished at once.
        if (userId.isNullOrEmpty()) {
            callback.onComplete(true)
            return
        }
        val with = com.welsanor.messaging.crosssite.DomainManager.buildServerAddress(context, userId, serverName ?: "")
        // A private archive query: the user's own archive, filtered to the other party.
        loadArchive(null, with, oldestId, max, callback)
    }

    /** As [loadMessages], for the messages of the group chat room [group]. */
    fun loadGroupMessages(group: Group?, oldestId: String, max: Int, callback: ChatMessageFetchCallback) {
        if (group == null) {
            callback.onComplete(true)
            return
        }
        val room = com.welsanor.messaging.crosssite.DomainManager.buildConferenceAddress(context, group.id, group.serverName)
        // A group query: the room's own archive, with no party filter.
        loadArchive(room, null, oldestId, max, callback)
    }

    private fun loadArchive(room: String?, with: String?, oldestId: String, max: Int, callback: ChatMessageFetchCallback) {
        // The archive query blocks on the network, so it runs on its own thread.
        Thread {
            // Starts true so any failure reports the archive finished, which stops further paging
            // requests.
            var finished = true
            try {
                // A missing connection throws here and ends in the catch below.
                val connection = Messaging.getConnection(context) ?: throw IllegalStateException("Not connected")
                val manager = if (room != null) {
                    MamManager.getInstanceFor(MultiUserChatManager.getInstanceFor(connection)
                        .getMultiUserChat(JidCreate.entityBareFrom(room)))
                } else {
                    MamManager.getInstanceFor(connection)
                }
                // The oldest shown message's stored date bounds the page. An empty id, or a null
                // date, leaves no bound, so the newest messages come.
                val before = if (oldestId.isEmpty()) null else repository.getMessageDate(oldestId)
                // queryLastPage asks for the latest max results before the bound, so each call
                // pages further back.
                val args = MamManager.MamQueryArgs.builder().setResultPageSizeTo(max).queryLastPage()
                if (with != null) args.limitResultsToJid(JidCreate.from(with))
                if (before != null) args.limitResultsBefore(before)
                val query = manager.queryArchive(args.build())
                val messages = query.messages
                Logger.debug("Fetched %d archived messages of %s", messages.size, room ?: with)
                handleXmppMessages(messages)
                // Finished when the server says so or the page came back short. With max 50, 50
                // messages and an incomplete query give false, while 30 messages give true.
                finished = query.isComplete || messages.size < max
            } catch (e: Exception) {
                Logger.warn("Archive of %s not fetched: %s", room ?: with, e.toString())
            }
            // Posted after any handling task's start, so that start runs on the main thread before
            // the callback does.
            mainHandler.post { callback.onComplete(finished) }
        }.start()
    }

    override fun onResponse(newMessages: Boolean) {
        Logger.debug("Messages handled, new = %s", newMessages)
    }

    /** Another device of the user entered (or left) a group: this one follows. */
    override fun onMucExtension(context: Context, extension: MUCExtension) {
        // Only a JOIN naming a room acts here; any other action, or an empty room JID, returns at
        // once.
        val roomJid = extension.getRoomJid()
        if (extension.getAction() != MUCExtension.MUCAction.JOIN || roomJid.isEmpty()) return
        // The room JID's local part is the group id, and its domain is mapped to a server name.
        val groupId = JidUtils.parseLocalpart(roomJid)
        val serverName = com.welsanor.messaging.crosssite.DomainManager.getServerNameForConferenceDomain(context, JidUtils.parseDomain(roomJid))
        // The group is stored first, blocking this thread, so JoinGroup receives the stored row.
        val group = runBlocking { repository.insertGroup(Group(groupId, serverName)) }
        JoinGroup.enqueue(context, group, null)
    }

    /** The group's details changed: its room is entered again, which brings them. */
    override fun onUpdateGroup(context: Context, groupJid: String, serverName: String) {
        // A group not stored locally is ignored.
        repository.getGroup(groupJid, serverName)?.let { JoinGroup.enqueue(context, it, null) }
    }

    /** The user was removed from a group: the user is no longer one of its members. */
    override fun onKicked(context: Context, connection: XMPPConnection, packetExtension: KickedPacketExtension,
                          myJid: String, serverName: String) {
        // Only the user's own participant row is deleted; the group itself stays stored. Unknown
        // groups are ignored.
        val group = repository.getGroup(JidUtils.parseLocalpart(packetExtension.getGroupJid(context)), serverName) ?: return
        val self = Messaging.getSelfUser(context)
        runBlocking { repository.dataSource.deleteParticipant(group.uid, self.uid) }
    }

    /** A member was removed from a group. */
    override fun onKick(context: Context, message: Message, extension: KickPacketExtension, groupJid: String, serverName: String) {
        val group = repository.getGroup(groupJid, serverName) ?: return
        // getOrCreateUser may add the removed member as a user before the participant row is
        // deleted.
        val user = repository.getOrCreateUser(extension.user) ?: return
        runBlocking { repository.dataSource.deleteParticipant(group.uid, user.uid) }
    }

    override fun onTitleChanged(context: Context, groupJid: String, extension: TitlePacketExtension, serverName: String) {
        // Unknown groups are ignored; otherwise the stored group takes the new title and is saved.
        val group = repository.getGroup(groupJid, serverName) ?: return
        group.name = extension.title
        runBlocking { repository.dataSource.updateGroup(group) }
    }

    /**
     * Members were invited to a group (they become its members; an invitation of the user to a
     * group stores the group and enters its room), or the sender left it.
     */
    override fun onGroupPacket(context: Context, xmppConnection: XMPPConnection?, message: Message,
                               groupPacketExtension: GroupPacketExtension, fromOrToUserExtension: String,
                               isReceived: Boolean, mucFormatterNameLocalPart: String, server: String,
                               mucFormatterNameServer: String) {
        val roomJid = groupPacketExtension.getGroupJid()
        // A non-empty group JID in the extension marks an invitation of the user; otherwise the
        // group is the one named by fromOrToUserExtension.
        if (roomJid.isNotEmpty()) {
            // An invitation sent to the user: the group is named in the extension.
            val group = runBlocking {
                repository.insertGroup(Group(JidUtils.parseLocalpart(roomJid), groupPacketExtension.getServerName()))
            }
            JoinGroup.enqueue(context, group, null)
            return
        }
        // Packets about a group not stored locally are dropped.
        val group = repository.getGroup(fromOrToUserExtension, server) ?: return
        when (groupPacketExtension.getAction()) {
            GroupPacketExtension.GroupAction.INVITE -> {
                // Invited users are created if needed; any that cannot be resolved are left out of
                // the inserted rows.
                val members = groupPacketExtension.getUsers().mapNotNull { repository.getOrCreateUser(it) }
                runBlocking { repository.dataSource.insertParticipants(members.map { Participant(it.uid, group.uid) }) }
            }
            GroupPacketExtension.GroupAction.LEAVE -> {
                // The leaving sender is identified by the room nickname's local part and server.
                val sender = repository.getOrCreateUser(User(mucFormatterNameLocalPart, mucFormatterNameServer)) ?: return
                runBlocking { repository.dataSource.deleteParticipant(group.uid, sender.uid) }
            }
            null -> Logger.warn("Group packet without action")
        }
    }

    /** The sender asked for a receipt: it is sent back. */
    override fun onSystemMessage(xmppConnection: XMPPConnection, type: Message.Type, stanzaId: String, fromOrToUserJid: String) {
        try {
            // The receipt goes back to the sender with the original message's type and carries its
            // stanza id.
            val receipt = Message(JidCreate.from(fromOrToUserJid), type)
            receipt.addExtension(DeliveryReceipt(stanzaId))
            xmppConnection.sendStanza(receipt)
        } catch (e: Exception) {
            // A failed send is only logged; no retry follows.
            Logger.warn("Receipt for %s not sent: %s", stanzaId, e.message)
        }
    }

    /** The conversation was opened on another device of the user: its messages count as read. */
    override fun onViewConversation(context: Context, serverName: String, viewConversationPacketExtension: ViewConversationPacketExtension) {
        val target = viewConversationPacketExtension.getTarget()
        val id = JidUtils.parseLocalpart(target)
        runBlocking {
            val dataSource = repository.dataSource
            val details = if (viewConversationPacketExtension.isGroup()) {
                dataSource.getGroup(id, serverName)?.let { dataSource.getConversationByGroup(it.uid) }
            } else {
                dataSource.getUser(id, serverName)?.let { dataSource.getConversationByUser(it.uid) }
            }
            val conversation = details?.conversation ?: return@runBlocking
            // Every message still unread up to the current time, given as text, is marked read and
            // saved in one update.
            val unread = dataSource.getUnreadMessages(conversation, System.currentTimeMillis().toString())
            unread.forEach { it.isRead = true }
            dataSource.updateMessageList(unread)
        }
    }

    /** The other user read the conversation up to [lastRead]: the user's messages show it. */
    override fun onConversationDetails(context: Context, conversationDetails: ConversationDetails?, lastRead: String?) {
        val conversation = conversationDetails?.conversation ?: return
        // An absent or non-numeric lastRead ignores the event.
        val readAt = lastRead?.toLongOrNull() ?: return
        runBlocking {
            val dataSource = repository.dataSource
            // The user's sent and delivered messages up to readAt become ReadByRemote and are
            // saved together.
            val sent = dataSource.getSentAndDeliveredMessages(conversation, readAt)
            sent.forEach { it.state = MessageState.ReadByRemote.value }
            dataSource.updateMessageList(sent)
        }
    }

    /**
     * A member of a group read it up to [lastRead]: saved as their read status of the user's
     * messages, whose state is then what all members reached.
     */
    override fun onReadConversation(context: Context, ephemeralMucUser: User?, conversationDetails: ConversationDetails?, lastRead: String?) {
        val conversation = conversationDetails?.conversation ?: return
        val reader = ephemeralMucUser ?: return
        val readAt = lastRead?.toLongOrNull() ?: return
        val statusDb = MessageStatusDB.getInstance(context)
        runBlocking {
            val dataSource = repository.dataSource
            // Participants are read once, to compute each message's state across the whole group.
            val participants = dataSource.getParticipantsByGroup(conversation.targetGroupUid)
            val sent = dataSource.getSentAndDeliveredMessages(conversation, readAt)
            sent.forEach {
                // The reader's read time is stored per message first, so the recomputed group
                // status includes it.
                statusDb.saveStatus(MessageStatusDB.TableClass.GROUP_CHAT, it.messageId, reader.id, read = readAt)
                it.state = statusDb.getGroupStatus(context, it.messageId, participants, MessageState.from(it.state))
            }
            dataSource.updateMessageList(sent)
        }
    }

    companion object {
        /** Told to the main screen when fetched messages start or stop being processed. */
        const val FETCHING_ACTION = "com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES"

        @Volatile
        private var instance: ChatMessageManager? = null

        @JvmStatic
        fun getInstance(context: Context): ChatMessageManager {
            // Double-checked locking on the volatile field builds at most one instance. The
            // application context is kept, so no activity is held.
            return instance ?: synchronized(this) {
                instance ?: ChatMessageManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
