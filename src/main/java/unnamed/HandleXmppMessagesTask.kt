/*
 * Turns a batch of incoming XMPP stanzas into local message records and saves them once the batch
 * is done. doInBackground holds a partial wake lock while handleMessage walks the stanzas in
 * order. For each stanza it reads the custom extensions, resolves the partner or group through
 * DomainManager and MessageRepository, and asks shouldIgnoreMessage whether to drop it.
 * Extension-specific work goes to PacketExtensionCallback, and rows and notification bundles
 * collect in the task's lists. onPostExecute writes those lists in one saveMessages call unless
 * skipSave is set, then passes the Boolean result to HandleXmppMessagesResponse.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.extensions.CommandExtension
import com.welsanor.messaging.extensions.GroupPacketExtension
import com.welsanor.messaging.extensions.MUCExtension
import com.welsanor.messaging.model.BlockRepository
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.SystemMessage
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.util.CoroutinesAsyncTask
import java.util.Date
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.DefaultExtensionElement
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StanzaError
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * The Boolean result is true whenever the batch had at least one stanza, even if every stanza was
 * then ignored or failed to become a row.
 */
class HandleXmppMessagesTask
    : CoroutinesAsyncTask<Void, Void, Boolean> {

    companion object {
        val TAG: String = HandleXmppMessagesTask::class.java.simpleName
    }

    private val context: Context

    // The batch is fixed at construction, so one task instance handles one batch.
    private val rawMessages: List<Message>?

    private val messages: MutableList<com.welsanor.messaging.v2.data.Message> = arrayListOf()
    // These lists fill across every stanza of the batch during handleMessage and are read only by
    // onPostExecute, which hands all six to saveMessages together.
    private val systemMessages: MutableList<SystemMessage> = arrayListOf()
    private val locations: MutableList<com.welsanor.messaging.v2.data.Location> = arrayListOf()
    private val attachments: MutableList<Attachment> = arrayListOf()
    // This list gets a MessageDetails only when the stanza carried an attachment; other saved
    // messages reach the repository through the other lists and the bundles.
    private val messageDetailsList: MutableList<MessageDetails> = arrayListOf()
    // There is one notification payload per saved message that is received, unread and not
    // silenced by a system branch in handleMessage.
    private val bundles: MutableList<Bundle> = arrayListOf()

    private var messageRepository: MessageRepository

    // This can be null; handleMessage then skips onKicked and the delivery-receipt branch, and
    // hands null to onGroupPacket.
    private val xmppConnection: XMPPConnection?
    private var wakeLock: PowerManager.WakeLock?
    private var allowSameDevice = false
    // allowSameDevice and skipSave stay false unless the six-argument constructor sets them.
    // allowSameDevice lets shouldIgnoreMessage keep stanzas echoed from this device, and skipSave
    // makes onPostExecute gather rows without saving them.
    private var skipSave = false

    private val appCache: AppCache

    // Its methods are called from inside handleMessage, so they run within doInBackground and in
    // stanza order.
    private val packetExtensionCallback: PacketExtensionCallback

    private val responseHandler: HandleXmppMessagesResponse
    // The kicked branch of handleMessage uses this user's uid as the sender of the system message.
    private val currentUser: User

    // This constructor leaves allowSameDevice and skipSave false. The wake lock is created here
    // but held only while doInBackground runs.
    @SuppressLint("InvalidWakeLockTag")
    constructor(context: Context,
                rawMessages: List<Message>?,
                packetExtensionCallback: PacketExtensionCallback,
                responseHandler: HandleXmppMessagesResponse) : super("HandleXmppMessagesTask") {
        this.context = context
        this.rawMessages = rawMessages
        this.packetExtensionCallback = packetExtensionCallback
        this.responseHandler = responseHandler
        // The self user, repository and connection are read once here, so a whole batch uses the
        // same values even if the connection changes meanwhile.
        currentUser = Messaging.getSelfUser(context)
        messageRepository = MessageRepository.getInstance(context)
        xmppConnection = Messaging.getConnection(context)
        val powerManager = context
                .getSystemService(Context.POWER_SERVICE) as PowerManager

        // A partial wake lock keeps the CPU running with the screen off, so a long batch is not
        // suspended halfway.
        wakeLock = powerManager
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppConnectionUtils")

        appCache = AppCache.getInstance(context)
    }

    // This mirrors the first constructor and also sets the two flags that change filtering and
    // saving.
    @SuppressLint("InvalidWakeLockTag")
    constructor(context: Context,
                rawMessages: List<Message>?,
                allowSameDevice: Boolean,
                packetExtensionCallback: PacketExtensionCallback,
                responseHandler: HandleXmppMessagesResponse,
                skipSave: Boolean) : super("HandleXmppMessagesTask") {
        this.context = context
        this.rawMessages = rawMessages
        this.allowSameDevice = allowSameDevice
        this.packetExtensionCallback = packetExtensionCallback
        this.responseHandler = responseHandler
        this.skipSave = skipSave
        currentUser = Messaging.getSelfUser(context)
        messageRepository = MessageRepository.getInstance(context)
        xmppConnection = Messaging.getConnection(context)
        val powerManager = context
                .getSystemService(Context.POWER_SERVICE) as PowerManager

        wakeLock = powerManager
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XmppConnectionUtils")

        appCache = AppCache.getInstance(context)
    }

    private fun resolveDomain(isGroupChat: Boolean, jid: String): String {
        val server = DomainManager.getServerNameForDomain(context, JidUtils.parseDomain(jid))
        return if (isGroupChat || JidUtils.parseDomain(jid).contains("conference")) {
            DomainManager.getServerNameForConferenceDomain(context, JidUtils.parseDomain(jid))
        } else {
            server
        }
    }

    // An outgoing stanza, marked by the outgoing extension, always counts as read. An incoming one
    // counts as read only when the unread extension exists and its isRead value is "true" in any
    // letter case. Without the extension, or with any other value, the result is false.
    private fun isRead(message: Message, outgoingExtension: OutgoingPacketExtension?): Boolean {
        val unreadExtension = message.getExtension<DefaultExtensionElement>("unread", "http://www.welsanor.com/im")
        val isRead = !(outgoingExtension == null && (unreadExtension == null || !unreadExtension.getValue("isRead").toBoolean()))
        Logger.debug("isRead: $isRead")
        return isRead
    }

    // Only incoming stanzas are rewritten. If the id is already stored and the partner JID equals
    // the user's own bare JID, the packet's own stanzaId is changed to "DUPLICATE-" plus the id.
    // For example "abc" becomes "DUPLICATE-abc". Because the packet itself is changed, the
    // hasMessage check in shouldIgnoreMessage later looks up the prefixed id. A null stanzaId
    // yields "" here but stays null on the packet.
    private fun resolveStanzaId(message: Message,
                                outgoingExtension: OutgoingPacketExtension?, myJid: String,
                                fromOrToUserJid: String?): String {
        var stanzaId = message.stanzaId ?: ""
        if (outgoingExtension == null) {
            if (messageRepository.hasMessage(stanzaId)) {
                if (fromOrToUserJid == myJid) {
                    message.stanzaId = "DUPLICATE-$stanzaId"
                    stanzaId = message.stanzaId
                }
            }
        }
        return stanzaId
    }

    // A received message starts as Idle and a sent one as Sent. Only a sent message can move
    // further, driven by the read extension's readAt and receivedAt strings. readAt is tried
    // before receivedAt, and each counts only if allParticipantsListed accepts it. So a sent
    // message with both strings filled but readAt incomplete ends as ReceivedByRemote. If both
    // strings are empty, the starting state is returned unchanged.
    private fun computeMessageState(isReceived: Boolean, message: Message,
                                    fromOrToUserJid: String, server: String): Int {
        var messageState = if (isReceived) {
            MessageState.Idle.value
        } else {
            MessageState.Sent.value
        }

        val readPacketExtension = message.getExtension<DefaultExtensionElement>("read", "http://www.welsanor.com/im")
        val receivedAtStr = if (readPacketExtension == null) {
            ""
        } else {
            readPacketExtension.getValue("receivedAt") ?: ""
        }
        val readAtStr = if (readPacketExtension == null) {
            ""
        } else {
            readPacketExtension.getValue("readAt") ?: ""
        }
        if (readAtStr.isEmpty() && receivedAtStr.isEmpty()) {
            return messageState
        }

        if (!isReceived) {
            // The group is looked up by the local part the caller passes. When none is found,
            // allParticipantsListed returns true, so any non-empty string is enough to move the
            // state.
            val cr = messageRepository.getGroup(fromOrToUserJid, server)
            if (!readAtStr.isEmpty() && allParticipantsListed(readAtStr, cr)) {
                Logger.debug("Status: 4")
                messageState = MessageState.ReadByRemote.value
            } else if (!receivedAtStr.isEmpty() && allParticipantsListed(receivedAtStr, cr)) {
                Logger.debug("Status: 2")
                messageState = MessageState.ReceivedByRemote.value
            } else {
                Logger.debug("Status: 1")
                messageState = MessageState.Sent.value
            }
        }

        Logger.debug("messageState: $messageState, msgId: ${message.stanzaId}")
        return messageState
    }

    // Falls back to the current time when the unread extension is absent. Otherwise the
    // extension's timestamp is taken as epoch milliseconds. A missing timestamp fails the !! and a
    // non-numeric one throws NumberFormatException; either exception leaves handleMessage and ends
    // the rest of the batch.
    private fun getMessageDate(message: Message): Date {
        var date = Date(System.currentTimeMillis())
        val packetExtension = message.getExtension<DefaultExtensionElement>("unread", "http://www.welsanor.com/im")
        if (packetExtension != null) {
            val timestamp = packetExtension.getValue("timestamp")!!.toLong()
            date = Date(timestamp)
        }
        return date
    }

    // Decides whether a JSON object, whose keys are user ids, covers every participant of the
    // group except the user. For example, participants A, B and self with {"A":…, "B":…} gives
    // true, and dropping "B" gives false. A null group gives true, a group with no stored
    // participants gives false, and malformed JSON gives false.
    private fun allParticipantsListed(listString: String?, cr: Group?): Boolean {
        Logger.debug("listString: $listString, cr: $cr")
        if (cr == null) {
            return true
        }

        val participants = messageRepository.getParticipants(cr.uid)
        if (participants == null || participants.isEmpty()) {
            return false
        }

        Logger.debug("participants: %s", participants.toString())

        try {
            Logger.debug("listString: %s", listString)
            val json = JSONObject(listString)
            val map = JsonUtils.toMap(json)

            for (parUser in participants) {
                Logger.debug("map: $map, participants: ${parUser.user}")
                // The user is skipped because the receipt list names only the other participants.
                if (!parUser.user.isSelf(context)) {
                    if (!map!!.containsKey(parUser.user.id)) {
                        return false
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    // A message is stored if it has a non-empty body, an attachment, a location or a system
    // message. A stanza that only carries a receipt request or a view-conversation notice
    // therefore produces no row, though its callbacks have already run.
    private fun shouldSaveMessage(body: String?,
                                  attachment: AttachmentPacketExtension?,
                                  systemMessage: SystemMessage?,
                                  location: LocationPacketExtension?): Boolean {
        return body != null && !body.isEmpty()
                || attachment != null
                || systemMessage != null
                || location != null
    }

    // Runs after doInBackground, so the repository receives the whole batch in one call instead of
    // one write per stanza. The handler is then told whether the batch was non-empty.
    override fun onPostExecute(newMessages: Boolean) {
        if (!skipSave) {
            messageRepository.saveMessages(messages,
                    attachments,
                    locations,
                    systemMessages,
                    messageDetailsList,
                    bundles)
        }

        if (newMessages != null) {
            responseHandler.onResponse(newMessages)
        }
    }

    // Processes one stanza in stages. It first resolves who the conversation is with and whether
    // it is a group, then gets or creates the user and conversation. Next it applies the ignore
    // filter and runs the single matching extension branch. Finally it builds the message and adds
    // it to the batch lists. Each early return leaves the lists untouched for this stanza.
    private fun handleMessage(packet: Message?) {
        if (packet == null) {
            return
        }

        // Error stanzas never become rows. Only a not_acceptable/modify error whose sender
        // StanzaErrorChecker accepts marks the stored message as Failed, keyed by the stanza id.
        if (packet.type == Message.Type.error) {
            val error = packet.error
            if (error.condition == StanzaError.Condition.not_acceptable
                    && error.type == StanzaError.Type.MODIFY) {
                val from = packet.from
                if (StanzaErrorChecker.shouldMarkAsFailed(from)) {
                    MessageRepository.getInstance(context)
                            .updateMessageState(packet.stanzaId, MessageState.Failed.value)
                    return
                }
            }
            return
        }
        // A stanza with no address is the account's own (RFC 6120, 8.1.1.1), as the notices to the
        // user's own address come back.
        if (packet.to == null) packet.to = JidUtils.toJid(getSelfJid(context))

        // Each of these lookups uses the welsanor namespace through getExtension, so an exception
        // while parsing an extension ends the whole batch. The delivery receipt request is read
        // from the standard receipts namespace instead.
        val outgoingExtension = getExtension<OutgoingPacketExtension>(packet, "outgoing")
        val outgoingGroupExtension = getExtension<CrossSitePacketExtension>(packet, CrossSitePacketExtension.getElementName())
        val kickExtension = getExtension<KickPacketExtension>(packet, "kick")
        val titleExtension = getExtension<TitlePacketExtension>(packet, "title")
        val kickedExtension = getExtension<KickedPacketExtension>(packet, "kicked")
        val deliveryReceiptExtension = packet.getExtension<DeliveryReceiptRequest>(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE)
        val mucExtension = getExtension<MUCExtension>(packet, "muc")
        val attachmentExtension = getExtension<AttachmentPacketExtension>(packet, "attachment")
        val viewConversationPacketExtension = getExtension<ViewConversationPacketExtension>(packet, "view-conversation")
        val readConversationPacketExtension = getExtension<ReadConversationPacketExtension>(packet, "read-conversation")
        val replyToPacketExtension = getExtension<ReplyToPacketExtension>(packet, "reply-to")
        val blockPacketExtension = getExtension<BlockPacketExtension>(packet, "block")
        val screenSharingPacketExtension = getExtension<ScreenSharingPacketExtension>(packet, "screensharing")
        val avatarPacketExtension = getExtension<AvatarPacketExtension>(packet, "avatar")
        val groupPacketExtension = getExtension<GroupPacketExtension>(packet, "group")

        val unreadPacketExtension = packet.getExtension<DefaultExtensionElement>("unread", "http://www.welsanor.com/im")
        // The legacy jabber:x:delay element is tried before urn:xmpp:delay. Having either one
        // makes shouldIgnoreMessage drop the stanza and also blocks the MUC status branch.
        val delayExtension = packet.getExtension<DelayInformation>("x", "jabber:x:delay")
                ?: packet.getExtension<DelayInformation>("delay", "urn:xmpp:delay")

        val commandPacketExtension = getExtension<CommandExtension>(packet, "command")

        val locationPacketExtension = getExtension<LocationPacketExtension>(packet, "location")

        val archiveExtension = getExtension<ArchivePacketExtension>(packet, ArchivePacketExtension.getElementName())

        val unArchiveExtension = getExtension<UnarchivePacketExtension>(packet, UnarchivePacketExtension.getElementName())

        val mucMessage = packet.type == Message.Type.groupchat
        // For an outgoing copy the partner is the outgoing extension's "to"; otherwise it is the
        // bare form of the sender's address.
        var fromOrToUserExtension = getRecipientJid(outgoingExtension, packet)
        var fromOrToUserExtensionLocalPart = JidUtils.parseLocalpart(fromOrToUserExtension)
        var isGroup = mucMessage

        // In a kicked notice sent to the user, only the local part switches to the group's and the
        // stanza is treated as a group one. fromOrToUserExtension keeps the sender's JID.
        if (kickedExtension != null
                && packet.to.equals(getSelfJid(context))) {
            fromOrToUserExtensionLocalPart = JidUtils.parseLocalpart(kickedExtension.getGroupJid(context))
            isGroup = true
        }
        // This prefix only applies to one-to-one messages; for groups it is replaced later by the
        // stored group's isExternalPartyGroupChat.
        var isSmsMessage = fromOrToUserExtensionLocalPart.startsWith("sms")

        // cross-site
        if (outgoingExtension == null && outgoingGroupExtension != null) {
            val receipientServerName = JidUtils.parseDomain(fromOrToUserExtension)
            val crossSiteServerName = outgoingGroupExtension.getServerName()
            val remoteServer = DomainManager
                    .getConferenceDomain(context, crossSiteServerName)
            if (remoteServer != "" && receipientServerName != remoteServer) {
                fromOrToUserExtension = JidUtils.parseLocalpart(fromOrToUserExtension) + "@" + remoteServer
            }
        }
        // A view-conversation notice is filed under its target instead of the sender, and its own
        // flag decides whether that target is a group.
        if (viewConversationPacketExtension != null) {
            fromOrToUserExtension = viewConversationPacketExtension.getTarget()
            fromOrToUserExtensionLocalPart = JidUtils.parseLocalpart(fromOrToUserExtension)
            isGroup = viewConversationPacketExtension.isGroup()
        }
        // This device's own notice, coming back, was applied here when it was sent (it is for the
        // user's other devices).
        if ((archiveExtension != null || unArchiveExtension != null)
                && packet.from == com.welsanor.messaging.util.XmppConnectionUtils.getInstance(context).getConnection()?.user) {
            return
        }
        // So does an archive or unarchive notice from the user's own devices (a group's by its room).
        (archiveExtension?.getJid() ?: unArchiveExtension?.getJid())?.let {
            fromOrToUserExtension = it
            fromOrToUserExtensionLocalPart = JidUtils.parseLocalpart(it)
            // A conference domain here means a room, so the notice is filed under the group
            // instead of a user.
            isGroup = JidUtils.parseDomain(it).startsWith("conference.")
        }

        val myJid = getSelfJid(context)
        // In group stanzas the resource of the sender's address is treated as a JID of its own.
        // Its bare form, for example "bob@host" from "bob@host/phone", names the actual sender;
        // one-to-one stanzas leave all three values empty.
        var mucFormatterJid = if (isGroup) {
            JidUtils.parseResource(packet.from.toString())
        } else {
            ""
        }
        var mucFormatterName = if (isGroup) JidUtils.parseBareJid(mucFormatterJid) else ""
        var mucFormatterNameLocalPart = JidUtils.parseLocalpart(mucFormatterName)

        // This has to run before shouldIgnoreMessage because it may rename the packet's stanza id.
        val stanzaId = resolveStanzaId(packet, outgoingExtension, myJid, fromOrToUserExtension)
        // In a group a message is received unless the actual sender is the user; one-to-one, it is
        // received unless it carries the outgoing extension.
        var isReceived = if (isGroup) {
            mucFormatterName != myJid
        } else {
            outgoingExtension == null
        }
        var isRead = isRead(packet, outgoingExtension)

        val date = getMessageDate(packet)
        val body = packet.body ?: ""
        var server = resolveDomain(isGroup, fromOrToUserExtension)
        var mucFormatterNameServer = DomainManager.getServerNameForDomain(context, JidUtils.parseDomain(mucFormatterName))
        // Only groups already stored locally are found; a missing one makes the stanza stop at the
        // null-conversation check below.
        val cr = if (isGroup) {
            messageRepository.getGroup(fromOrToUserExtensionLocalPart, server)
        } else {
            null
        }
        var ephemeralFromUser: User? = null
        var ephemeralMucUser: User? = null
        var conversationDetails: ConversationDetails? = null
        var conversation: Conversation? = null
        // A partner whose local part is "serverAck" in any case gets no user, group or
        // conversation, so its stanza always ends at the null-conversation check.
        if (!fromOrToUserExtensionLocalPart.equals("serverAck", true)) {
            // One-to-one stores the partner as the user; a group stores the actual sender, and the
            // partner user stays null.
            if (!isGroup) {
                ephemeralFromUser = User(fromOrToUserExtensionLocalPart, server)
                ephemeralFromUser = messageRepository.getOrCreateUser(ephemeralFromUser)
            } else {
                ephemeralMucUser = User(mucFormatterNameLocalPart, mucFormatterNameServer)
                ephemeralMucUser = messageRepository.getOrCreateUser(ephemeralMucUser)
            }

            if (isGroup) {
                if (cr == null) {
                    Logger.error("Received a message from group " + fromOrToUserExtensionLocalPart + " but doesn't exists in DB. Will not create conversation")
                } else {
                    var tempConversation = Conversation(cr.uid, true)
                    conversation = messageRepository.getOrCreateConversation(tempConversation)
                    conversationDetails = ConversationDetails(conversation, cr)
                }
            } else {
                if (ephemeralFromUser == null) {
                    Logger.error("userSender == null in one to one chat when parsing messages %s", packet.toString())
                } else {
                    var tempConversation = Conversation(ephemeralFromUser.uid)
                    conversation = messageRepository.getOrCreateConversation(tempConversation)
                    conversationDetails = ConversationDetails(conversation, ephemeralFromUser)
                }
            }
        } else {
            Logger.debug("Message from serverAck. Will not create User, Group or Conversation")
        }

        Logger.debug("titleExtension null = %s", titleExtension == null)
        Logger.debug("fromOrToUserExtension: $fromOrToUserExtensionLocalPart, serverName$server")
        Logger.debug("mucActualSenderLocalPart: $mucFormatterNameLocalPart, mucActualSenderServerName:$mucFormatterNameServer")

        // From here on the conversation and its details are non-null, which the later steps rely
        // on.
        if (conversationDetails == null || conversation == null) {
            Logger.error("Conversation is null. Illegal state. isGroup = "
                            + isGroup + ", Group = " + cr + ", User = " + ephemeralFromUser + ", fromOrToUserExtension = "
                            + fromOrToUserExtensionLocalPart);
            return
        }

        // The local part is passed as the group key, matching how the group was looked up above.
        val messageState = computeMessageState(isReceived, packet, fromOrToUserExtensionLocalPart, server)

        // The user and conversation rows have already been got or created at this point, even for
        // stanzas the filter then drops.
        val shouldIgnoreMessage = shouldIgnoreMessage(packet, conversation, date)
        if (shouldIgnoreMessage) {
            Logger.debug("shouldIgnoreMessage = true. Ignoring")
            return
        }

        // For one-to-one chats this only refreshes the partner's avatar; groups get nothing here.
        showNotification(isGroup, server, fromOrToUserExtensionLocalPart, fromOrToUserExtension)

        var shouldNotify = true
        var systemMessage: SystemMessage? = null
        // Archive and unarchive notices to the user update the conversation at once. They are
        // saved as a system message that is already read and never notified, with their own codes.
        if (archiveExtension != null && packet.to.equals(getSelfJid(context))) {
            Logger.debug(" Archive message Receive : " + archiveExtension.getJid())
            messageRepository.archiveConversation(archiveExtension.getJid())
            systemMessage = SystemMessage(stanzaId,
                    conversation.uid,
                    7)
            Logger.debug(" Archive systemMessage : " + systemMessage)
            shouldNotify = false
            isRead = true
        } else if (unArchiveExtension != null && packet.to.equals(getSelfJid(context))) {
            Logger.debug(" unArchive Extension message Receive : " + unArchiveExtension.getJid())
            messageRepository.unarchiveConversation(unArchiveExtension.getJid())
            systemMessage = SystemMessage(stanzaId,
                    conversation.uid,
                    8)
            Logger.debug(" unArchive systemMessage : " + systemMessage)
            shouldNotify = false
            isRead = true
        }

        // Only the first matching branch runs, so the order decides which extension wins when
        // several are present. For example, a kicked notice to the user hides a title or group
        // extension on the same stanza.
        if (kickedExtension != null
                && packet.to.equals(getSelfJid(context))) {
            val kickedUserLocalPart = JidUtils.parseLocalpart(kickedExtension.getGroupJid(context))
            // The system message is only recorded if the group is still stored; the callback runs
            // either way when a connection exists.
            if (messageRepository.groupExists(kickedUserLocalPart, server)) {
                systemMessage = SystemMessage(stanzaId, currentUser.uid, 0)
                shouldNotify = false
            }
            Logger.debug("kickedExtension serverName: $server")
            if (xmppConnection != null) {
                packetExtensionCallback.onKicked(context, xmppConnection, kickedExtension,
                        myJid, server)
            }
        } else if (titleExtension != null) {
            // The title change is recorded as coming from the actual sender and never triggers a
            // notification.
            if (ephemeralMucUser != null) {
                systemMessage = SystemMessage(stanzaId,
                        ephemeralMucUser.uid,
                        3, titleExtension.title)
            }
            packetExtensionCallback.onTitleChanged(context, fromOrToUserExtensionLocalPart,
                    titleExtension, server)
            shouldNotify = false
        } else if (kickExtension != null) {
            // When the kick targets the user, no system message is made, but onKick still runs.
            if (messageRepository.groupExists(fromOrToUserExtensionLocalPart, server) && kickExtension.getTargetJid(context) != myJid) {
                systemMessage = SystemMessage(stanzaId,
                        MessageRepository.getInstance(context).getOrCreateUser(kickExtension.user)!!.uid,
                        0)
                shouldNotify = false
            }
            packetExtensionCallback.onKick(context, packet, kickExtension, fromOrToUserExtensionLocalPart, server)
        } else if (xmppConnection != null && deliveryReceiptExtension != null) {
            packetExtensionCallback.onSystemMessage(xmppConnection, packet.type, stanzaId,
                    fromOrToUserExtension)
        } else if (mucExtension != null && delayExtension == null
                && unreadPacketExtension == null) {
            Logger.debug("mucExtension -> " + mucExtension.getStatus())
            packetExtensionCallback.onMucExtension(context, mucExtension)
        } else if (blockPacketExtension != null) {
            Logger.debug("Block system message not implemented for now")
        } else if (screenSharingPacketExtension != null) {
            Logger.debug("Screen sharing system message not implemented for now")
        } else if (avatarPacketExtension != null) {
            // The avatar is refreshed by the partner local part, which in a group is the room.
            AvatarLoader.refreshAvatar(context, fromOrToUserExtensionLocalPart, null)
            if (ephemeralMucUser != null) {
                systemMessage = SystemMessage(stanzaId,
                        ephemeralMucUser.uid,
                        6)
            }
        } else if (groupPacketExtension != null) {
            val groupAction = groupPacketExtension.getAction()
            val participants = groupPacketExtension.getUsers()

            // The list from the extension is replaced in place with stored users, so both the
            // system message and onGroupPacket see users that have uids.
            for (i in participants.indices) {
                participants[i] = messageRepository.getOrCreateUser(participants[i])
            }

            val systemMessageBody: Int
            // Only INVITE and LEAVE produce a system message, each with its own code and only
            // while the group is stored. Any other action just reaches onGroupPacket.
            if (groupAction == GroupPacketExtension.GroupAction.INVITE) {
                Logger.debug("Create SystemMessage - INVITE")
                systemMessageBody = 4
                if (messageRepository.groupExists(fromOrToUserExtensionLocalPart, server)) {
                    if (ephemeralMucUser != null) {
                        Logger.debug("Create SystemMessage - 1")
                        systemMessage = SystemMessage(stanzaId,
                                ephemeralMucUser.uid,
                                systemMessageBody,
                                participants)
                    }
                }
            } else if (groupAction == GroupPacketExtension.GroupAction.LEAVE) {
                Logger.debug("Create SystemMessage - LEAVE")
                systemMessageBody = 5
                if (messageRepository.groupExists(fromOrToUserExtensionLocalPart, server)) {
                    Logger.debug("Create SystemMessage - 1")
                    if (cr != null && ephemeralMucUser != null) {
                        systemMessage = SystemMessage(stanzaId,
                                ephemeralMucUser.uid,
                                systemMessageBody)
                    }
                }
            }

            packetExtensionCallback.onGroupPacket(context, xmppConnection,
                    packet, groupPacketExtension, fromOrToUserExtensionLocalPart, isReceived,
                    mucFormatterNameLocalPart, server, mucFormatterNameServer)
        } else if (viewConversationPacketExtension != null) {
            Logger.debug("viewConversationPacketExtension")
            val fullTarget = viewConversationPacketExtension.getTarget()
            val domainTarget = JidUtils.parseDomain(fullTarget)
            val domainTargetName = DomainManager.getServerNameForDomain(context, domainTarget)
            Logger.debug("got viewConversationPacketExtension, target:%s domainTarget:%s, domainTargetName:%s",
                    fullTarget, domainTarget, domainTargetName)
            packetExtensionCallback.onViewConversation(context, domainTargetName, viewConversationPacketExtension)
        } else if (readConversationPacketExtension != null && (readConversationPacketExtension.getTarget() == getSelfJid(context) || isGroup)) {
            Logger.debug("got readConversationPacketExtension, isGroup:%s server:%s, mucActualSenderLocalPart:%s, fromOrToUserExtension:%s",
                    isGroup, server, mucFormatterNameLocalPart, fromOrToUserExtensionLocalPart)
            val lastRead = readConversationPacketExtension.getLastRead()
            // Group read notices also carry the actual sender, so the callback can attribute the
            // read to that participant.
            if (isGroup) {
                packetExtensionCallback.onReadConversation(context, ephemeralMucUser, conversationDetails, lastRead)
            } else {
                packetExtensionCallback.onConversationDetails(context, conversationDetails, lastRead)
            }
        } else if (commandPacketExtension != null && commandPacketExtension.getCommandType() == CommandExtension.CommandType.UPDATE_GROUP) {
            packetExtensionCallback.onUpdateGroup(context, fromOrToUserExtensionLocalPart, server)
        }

        // When there is no reply-to extension, an empty string stands for no reply.
        val replyTo = replyToPacketExtension?.getReplyTo()
                ?: ""

        if (ephemeralFromUser == null
                && ephemeralMucUser == null) {
            Logger.error("Invalid state. fromOrToUserExtension = %s", fromOrToUserExtensionLocalPart)
            return
        }

        // Callbacks and repository updates for this stanza have already run, so returning here
        // only skips the message row.
        if (!shouldSaveMessage(body, attachmentExtension, systemMessage, locationPacketExtension)) {
            Logger.debug("Message don't need to be save in DB but will try to save message to sync from. " + stanzaId)
            return
        }

        Logger.debug("Message needs to be saved in DB. %s", stanzaId)
        val conversationId = conversation.uid
        // In one-to-one chats the partner is the stored user; in a group it is the actual sender.
        val fromOrToUserId = if (ephemeralFromUser != null) ephemeralFromUser.uid else ephemeralMucUser!!.uid
        if (isGroup) {
            // cr cannot be null here: a group conversation is created only when the group was
            // found, and the null-conversation check has passed.
            isSmsMessage = cr!!.isExternalPartyGroupChat
        }

        // The stanza id used here may be the "DUPLICATE-" form from resolveStanzaId.
        val message = com.welsanor.messaging.v2.data.Message(stanzaId, conversationId,
                date, body, messageState, replyTo,
                isReceived, isRead, fromOrToUserId, isSmsMessage)
        // The same user chosen for fromOrToUserId is attached to the details, so both name the
        // same person.
        val user = if (ephemeralFromUser != null) ephemeralFromUser else ephemeralMucUser

        val finalMessageDetails = MessageDetails(message, user!!)
        messages.add(finalMessageDetails.message)

        if (systemMessage != null) {
            finalMessageDetails.systemMessage = systemMessage
            systemMessages.add(systemMessage)
        }

        if (locationPacketExtension != null) {
            val location = locationPacketExtension.toLocation(stanzaId)
            finalMessageDetails.location = location
            locations.add(location)
        }

        if (attachmentExtension != null) {
            val attachment = attachmentExtension.toAttachment(stanzaId)
            finalMessageDetails.attachment = attachment
            attachments.add(attachment)
            messageDetailsList.add(finalMessageDetails)
        }

        // Play a tone unless the unread extension says otherwise
        val tone = unreadPacketExtension == null
                || unreadPacketExtension.getValue("withTone") == "1"

        // Archive, unarchive, kicked, title, kick and group-invite/leave branches can clear
        // shouldNotify and add no bundle. An already-read message adds none either.
        if (isReceived && !isRead && shouldNotify) {
            val bundle = Bundle()
            bundle.putSerializable("conversationDetails", conversationDetails)
            bundle.putSerializable("messageDetails", finalMessageDetails)
            bundle.putBoolean("withTone", tone)
            bundles.add(bundle)
        }
    }

    // Setting the field to null makes any later call a no-op, and it also stops acquireWakeLock
    // from acquiring it again.
    private fun releaseWakeLock() {
        wakeLock?.release()
        wakeLock = null
    }

    // Re-reads the extensions from the packet instead of reusing handleMessage's values, and
    // combines every reason to drop the stanza with OR. So once a reason sets true, no later step
    // clears it. A null stanza id returns true before any other check.
    private fun shouldIgnoreMessage(packet: Message,
                                    conversation: Conversation, date: Date): Boolean {
        val isGroupChat = packet.type == Message.Type.groupchat
        val fromOrToUserExtension = getRecipientJid(null, packet)
        val from = if (packet.from != null) packet.from.toString() else ""
        // myJid holds the user's full JID and myFullJid the bare one; both feed the same-device
        // test below.
        val myJid = Messaging.getInstance().getSelfFullJID(context)
        val myFullJid = getSelfJid(context)
        val mucFormatterJid = if (isGroupChat) {
            JidUtils.parseResource(packet.from.toString())
        } else {
            ""
        }
        val mucFormatterName = if (isGroupChat) JidUtils.parseBareJid(mucFormatterJid) else ""
        val outgoingExtension = getExtension<OutgoingPacketExtension>(packet, "outgoing")
        val outgoingExtension2 = getExtension<CrossSitePacketExtension>(packet, CrossSitePacketExtension.getElementName())
        val groupPacketExtension = getExtension<GroupPacketExtension>(packet, "group")
        val kickExtension = getExtension<KickPacketExtension>(packet, "kick")
        val archiveExtension = getExtension<ArchivePacketExtension>(packet, ArchivePacketExtension.getElementName())
        val unArchiveExtension = getExtension<UnarchivePacketExtension>(packet, UnarchivePacketExtension.getElementName())
        val titleExtension = getExtension<TitlePacketExtension>(packet, "title")
        val mucExtension = getExtension<MUCExtension>(packet, "muc")
        val blockPacketExtension = getExtension<BlockPacketExtension>(packet, "block")
        val deliveryReceiptExtension = packet.getExtension<DeliveryReceipt>(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE)

        val delayExtension = packet.getExtension<DelayInformation>("x", "jabber:x:delay")
                ?: packet.getExtension<DelayInformation>("delay", "urn:xmpp:delay")

        var shouldIgnoreMessage = false
        // In a group, the stanza counts as this device's when the sender in the resource matches
        // both the bare and the full own JID. One-to-one, the sender's address must equal the full
        // own JID. Another device of the same account differs in resource, so it does not match.
        val fromSameDevice = if (isGroupChat) {
            mucFormatterName == myFullJid && mucFormatterJid == myJid
        } else {
            from == myJid
        }
        Logger.debug("fromSameDevice: $fromSameDevice")

        if (packet.stanzaId == null) {
            Logger.debug("Ignoring because message with empty stanza id")
            return true
        }

        val msgExists = messageRepository.hasMessage(packet.stanzaId)
        if (msgExists) {
            Logger.debug("Ignoring because message with id: " + packet.stanzaId + " already exists")
        }

        // Stored ids, group subject stanzas and delayed stanzas are all dropped.
        shouldIgnoreMessage = shouldIgnoreMessage
                || msgExists
                || isGroupChat && packet.subject != null
                || delayExtension != null
        if (shouldIgnoreMessage) {
            Logger.debug(
                "Ignoring because !hasAccountInfo() = " + !(Messaging.getInstance()
                    .hasAccountInfo(context)) + ", isGroupChat && message.getSubject() != null " + (isGroupChat
                    && packet.subject != null) + ", delayExtension != null = " + (delayExtension != null) + ", deliveryReceiptExtension != null = " + (deliveryReceiptExtension != null)
            )
        }

        // An own group stanza echoed back is kept only if it changes the group, kicks someone or
        // renames the group, or if allowSameDevice is set.
        if (isGroupChat && fromSameDevice) {
            val shouldProcessGroupChatFromSameDevice = groupPacketExtension != null
                    || kickExtension != null
                    || titleExtension != null
                    || allowSameDevice
            shouldIgnoreMessage = shouldIgnoreMessage || !shouldProcessGroupChatFromSameDevice
            if (shouldIgnoreMessage) {
                Logger.debug("Ignoring because !shouldProcessGroupChatFromSameDevice = "
                        + !shouldProcessGroupChatFromSameDevice)
            }
        }

        // Outgoing copies and MUC stanzas from this very device are dropped unless allowSameDevice
        // is set.
        if (outgoingExtension != null || mucExtension != null) {
            shouldIgnoreMessage = shouldIgnoreMessage || fromSameDevice && !allowSameDevice
            if (shouldIgnoreMessage) {
                Logger.debug("ignoring because msgId was sent from same device and outgoing or muc extension is null")
            }
        }

        // A cross-site stanza whose server name has no known conference domain is dropped;
        // handleMessage's rewrite relies on the same lookup.
        if (outgoingExtension2 != null) {
            val conferenceServer = DomainManager
                    .getConferenceDomain(context, outgoingExtension2.getServerName())
            val ignore = conferenceServer == ""
            if (ignore) {
                Logger.debug("Ignoring this crosssite packet since we cannot find server name. msgId = ${packet.stanzaId}")
            }
            shouldIgnoreMessage = shouldIgnoreMessage || ignore
        }

        // The block check uses the partner's local part, computed without the outgoing extension,
        // so it is always the sender's address.
        val isFromBlockedSender = BlockRepository.isBlocked(context, JidUtils.parseLocalpart(fromOrToUserExtension))
        if (isFromBlockedSender) {
            Logger.debug("Ignoring because we should block sender. hasAccountInfo = "
                    + Messaging.getInstance().hasAccountInfo(context)
                    + ",isFromBlockedSender = "
                    + BlockRepository.isBlocked(context,
                            JidUtils.parseLocalpart(fromOrToUserExtension)))
        }

        // canBeBlocked is false only when the outgoing, muc and block extensions are all present
        // together.
        val canBeBlocked = (outgoingExtension == null
                || mucExtension == null || blockPacketExtension == null)
        if (isFromBlockedSender && canBeBlocked) {
            Logger.debug("Ignoring because message can be blocked. outgoingPacketExtension == null = "
                    + (outgoingExtension == null) + ", mucExtension == null = "
                    + (mucExtension == null) + ", blockExtension == null = "
                    + (blockPacketExtension == null))
        }

        shouldIgnoreMessage = shouldIgnoreMessage || isFromBlockedSender && canBeBlocked

        // Messages dated before the conversation was deleted are ignored
        if (conversation.isDeletedByUser
                && !shouldIgnoreMessage) {
            shouldIgnoreMessage = shouldIgnoreMessage
                    || date.before(conversation.deletionDateTime)
        }

        // An archive or unarchive notice is also dropped when a message with its id already
        // exists.
        if (archiveExtension != null
                || unArchiveExtension != null) {
            Logger.debug("shouldIgnore : $shouldIgnoreMessage")
            Logger.debug("If conversation has been archive by user, ignore messages from before archiveDateTime")

            val messageExists = messageRepository.messageExists(packet.stanzaId)

            Logger.debug("messageExists : $messageExists")
            shouldIgnoreMessage = shouldIgnoreMessage || messageExists
            Logger.debug("shouldIgnore : $shouldIgnoreMessage")
        }

        return shouldIgnoreMessage
    }

    // The lock is acquired with no timeout, so it is held until releaseWakeLock runs in
    // doInBackground's finally block.
    private fun acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock!!.acquire()
        }
    }

    // Holds the wake lock for the whole batch. The finally block releases it even when a stanza
    // throws, for example from getExtension or getMessageDate. Such an exception also skips the
    // stanzas after it.
    override fun doInBackground(vararg params: Void): Boolean {
        acquireWakeLock()
        try {
            Logger.debug(">>>>>>Handling ${rawMessages!!.size} messages")
            if (!CollectionUtils.isNullOrEmpty(rawMessages)) {
                for (packet in rawMessages) {
                    Logger.debug("handling message: " + packet.toXML(null))
                    handleMessage(packet)
                }
            }

            return rawMessages.size > 0
        } finally {
            releaseWakeLock()
        }
    }

    // Starts the task through execute.
    fun start() {
        execute()
    }

    private fun showNotification(isGroupChat: Boolean,
                                 serverName: String,
                                 fromOrToUserExtension: String,
                                 recipientJid: String) {
        if (!isGroupChat) {
            var bareJidToSetAvatarFor = fromOrToUserExtension
            if (DomainManager.hasDomains(context) && !DomainManager.isLocalDomain(context, serverName)) {
                bareJidToSetAvatarFor += "@" + JidUtils.parseDomain(recipientJid)
            }
            AvatarLoader.refreshAvatar(context, bareJidToSetAvatarFor, null)
        }
    }

    // Looks up an extension in the welsanor namespace. Any exception is logged with the stanza id
    // and rethrown; nothing here catches it, so it ends processing of the rest of the batch.
    private fun <T : ExtensionElement> getExtension(message: Message, elementName: String): T? {
        var extension: T?
        try {
            extension = message
                    .getExtension<T>(elementName, "http://www.welsanor.com/im")
        } catch (e: Exception) {
            Logger.debug("getting extension of $elementName: $message")
            Logger.debug(message.stanzaId + " receives a crash. " + e.message)
            throw e
        }

        return extension
    }

    // Outgoing copies are filed under the extension's "to"; other stanzas under the bare sender
    // address, or "" when there is no sender.
    private fun getRecipientJid(outgoingExtension: OutgoingPacketExtension?, message: Message): String {
        return if (outgoingExtension != null) {
            outgoingExtension.to
        } else {
            if (message.from != null) {
                JidUtils.parseBareJid(message.from.toString())
            } else {
                ""
            }
        }
    }

    // This returns the bare JID; shouldIgnoreMessage fetches the full JID separately.
    private fun getSelfJid(context: Context): String {
        return Messaging.getInstance().getSelfBareJID(context)
    }

    /**
     * Callbacks for the custom packet extensions carried by incoming XMPP messages.
     */
    interface PacketExtensionCallback {
        /**
         * Called only for MUC stanzas without delay or unread extensions.
         */
        fun onMucExtension(context: Context,
                           extension: MUCExtension)

        fun onUpdateGroup(context: Context, groupJid: String, serverName: String)

        /**
         * Called only for kicked notices addressed to the user while a connection exists.
         */
        fun onKicked(context: Context,
                     connection: XMPPConnection,
                     packetExtension: KickedPacketExtension, myJid: String, serverName: String)

        /**
         * Called for every kick extension that no earlier branch took, whether or not a system
         * message was made.
         */
        fun onKick(context: Context,
                   message: Message, extension: KickPacketExtension,
                   groupJid: String, serverName: String)

        fun onTitleChanged(context: Context, groupJid: String,
                           extension: TitlePacketExtension, serverName: String)

        /**
         * Called for every group extension; the connection may be null.
         */
        fun onGroupPacket(context: Context,
                          xmppConnection: XMPPConnection?,
                          message: Message,
                          groupPacketExtension: GroupPacketExtension,
                          fromOrToUserExtension: String,
                          isReceived: Boolean, mucFormatterNameLocalPart: String,
                          server: String,
                          mucFormatterNameServer: String)

        /**
         * Called for stanzas that request a delivery receipt when a connection exists, with the
         * possibly prefixed stanza id.
         */
        fun onSystemMessage(xmppConnection: XMPPConnection, type: Message.Type,
                            stanzaId: String, fromOrToUserJid: String)

        fun onViewConversation(context: Context, serverName: String,
                               viewConversationPacketExtension: ViewConversationPacketExtension)

        /**
         * Used for read notices in one-to-one chats.
         */
        fun onConversationDetails(context: Context, conversationDetails: ConversationDetails?,
                                  lastRead: String?)

        /**
         * Used for read notices in groups, with the actual sender as the reader.
         */
        fun onReadConversation(context: Context, ephemeralMucUser: User?,
                               conversationDetails: ConversationDetails?, lastRead: String?)
    }

    // Receives doInBackground's result after the batch has been saved or skipped.
    interface HandleXmppMessagesResponse {
        fun onResponse(newMessages: Boolean)
    }

}
