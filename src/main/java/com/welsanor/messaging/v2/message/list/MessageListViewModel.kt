/*
 * Backs a chat screen. It keeps track of which conversation is open and exposes the conversation's
 * details, group, membership, participants and a paged, oldest-first message list as chained
 * LiveData. It also carries out user actions: sending text, files and locations, forwarding,
 * sharing, opening attachments, presence summaries and paging in older history. Everything hangs
 * off conversationUid: a new uid re-derives conversationDetails, which re-derives the message list
 * (also keyed on pageCount), the group, membership and participants. targetId, serverName and
 * isGroup must be set, through setConversation or initViewModel from the arguments Bundle, before
 * any send, presence, draft or history call reads them. Older history grows pageCount from the
 * local store, or through ChatMessageManager from the server once the store has no further page.
 */
package com.welsanor.messaging.v2.message.list

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.welsanor.frsiplibrary.presence.State
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.R
import com.welsanor.messaging.activities.FrsipShareToActivity
import com.welsanor.messaging.activities.ShareLocationActivity
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.database.MessageStatusDB.Companion.MsgStatus
import com.welsanor.messaging.v2.attachment.AttachmentActivity
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.source.MessageDataSource
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.xmpp.XmppMessageUtils
import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Presence
import org.json.JSONObject
import unnamed.AppSettings
import unnamed.AttachmentDownloadTask
import unnamed.AttachmentUploadTask
import unnamed.AudioWave
import unnamed.ChatMessageManager
import unnamed.ChatViewModel
import unnamed.Event
import unnamed.HistoryAccess
import unnamed.ImageFileDirectory
import unnamed.JidUtils
import unnamed.LocationPacketExtension
import unnamed.Logger
import unnamed.MediaPickerManager
import unnamed.MessageNotifier
import androidx.lifecycle.MutableLiveData
import unnamed.PermissionHelper

/**
 * Takes the data source, the Application used for strings, resources and singletons, and the
 * screen's arguments. The arguments may carry a serialized ConversationDetails under
 * conversation_detail or, instead, other_id, serverName and isMUC.
 */
class MessageListViewModel(
        private val mRepository: MessageDataSource,
        private val context: Application,
        private val arguments: Bundle?
) : ChatViewModel() {
    /**
     * -1 means no conversation is selected. getConversationDetailsLive maps it to an empty
     * MutableLiveData, so conversationDetails and everything derived from it stay silent until a
     * real uid is set.
     */
    val conversationUid = MutableLiveData(-1L)
    /**
     * Number of pages beyond the first that the message list observes, so 0 means one page. It
     * only grows, through addNewPageOfMessages and showPages, and returns to 0 through init and
     * resetOffset.
     */
    private val pageCount: MutableLiveData<Long> = MutableLiveData(0L)
    /**
     * The loadMore methods read this with !!, which relies on the initial 0 having been set.
     */
    val offsetLive: LiveData<Long> = pageCount
    /**
     * distinctUntilChanged keeps a re-posted identical uid from tearing down and reopening the
     * repository observer.
     */
    val conversationDetails: LiveData<ConversationDetails> =
            conversationUid.distinctUntilChanged().switchMap {
                getConversationDetailsLive(it)
            }

    /**
     * Nested switchMap: new details drop the inner page observation and start over, and a page
     * change re-queries with a larger limit. Like every switchMap result here, it only computes
     * while observed, so reads of messageList.value by the helpers below see null until the screen
     * observes it.
     */
    val messageList: LiveData<List<MessageDetails>> =
            conversationDetails
                    .distinctUntilChanged()
                    .switchMap { details ->
                        pageCount.distinctUntilChanged().switchMap {
                            loadMessagesForPages(details, it) ?: MutableLiveData()
                        }
                    }

    /**
     * Emits nothing for a one-to-one conversation, because getGroupLive hands back a LiveData that
     * never gets a value.
     */
    val groupLiveData: LiveData<Group> = conversationDetails.switchMap {
        getGroupLive(it)
    }
    /**
     * For a one-to-one conversation this settles on false at once, so isMemberValue returns false.
     */
    val isMemberLive: LiveData<Boolean> = conversationDetails.switchMap {
        groupMembershipLive(it)
    }

    /**
     * Chooses the group or one-to-one path in sending, history loading, selection and chat name
     * lookups.
     */
    var isGroup: Boolean = false
        private set
    /**
     * Set only by setConversation, initViewModel or setTargetId. Reading it earlier throws
     * UninitializedPropertyAccessException, as does reading serverName below.
     */
    private lateinit var targetId: String
    private lateinit var serverName: String
    /**
     * Captured only by the first setConversation, while no conversation was selected. It takes
     * precedence in getDisplayMessageDetails.
     */
    private var displayMessage: MessageDetails? = null
    /**
     * Set by changeData and read by checkAndInitConversation.
     */
    private var isEmptyChat = false
    /**
     * Newest incoming message id already acknowledged, so repeated changeData calls do not send
     * the view/read extension twice for the same message.
     */
    private var lastSentViewMessageId: String? = null
    private var lastActivityJob: Deferred<Unit>? = null

    /**
     * Kotlin runs this block between the property initializers above and below it. Fields declared
     * further down, such as xmppMessageUtils and selectedPosition, are not yet set while it runs.
     */
    init {
        arguments?.let {
            // A serialized ConversationDetails takes precedence. Otherwise the identifiers come
            // from plain strings, with an empty string when missing.
            if (it.getSerializable("conversation_detail") != null) {
                setConversation(it.getSerializable("conversation_detail") as ConversationDetails)
            } else {
                val otherId = it.getString("other_id")?:""
                val serverName = it.getString("serverName")?:""
                val isGroup = it.getBoolean("isMUC", false)

                initViewModel(otherId, serverName, isGroup)
            }
            Logger.debug("init: number of pages set to 0")
            // postValue applies later on the main thread, after any uid posted by initViewModel's
            // coroutine may or may not have landed.
            pageCount.postValue(0L)
        }
    }

    private val xmppMessageUtils = XmppMessageUtils.getInstance(context)
    /**
     * -1 means no row is selected. Only toggleSelection changes it.
     */
    var selectedPosition = -1
        private set
    /**
     * True until disableInitialLoad. It gates shouldShowEmptyState.
     */
    private var initialLoad: Boolean = true

    /**
     * Receipt statuses of the selected outgoing message. updateStatuses posts them only while that
     * row is still selected.
     */
    private val messageStatuses = MutableLiveData<List<MsgStatus>>()
    val messageStatusesLive: LiveData<List<MsgStatus>> = messageStatuses

    private val lastActivityText = MutableLiveData<String>()
    val lastActivityTextLive: LiveData<String> = lastActivityText
    /**
     * Posted by formatLastActivity whenever a last-activity text is produced.
     */
    val isOnline = MutableLiveData<Boolean>(false)

    private val downloadErrorEvent = MutableLiveData<Event<String>>()
    val downloadErrorLive: LiveData<Event<String>> = downloadErrorEvent

    /**
     * getParticipantsLive reads group!!, so this expects the details to carry a group.
     */
    val groupParticipants: LiveData<List<ParticipantUser>> = conversationDetails.switchMap {
        getParticipantsLive(it)
    }

    /**
     * Starts empty, so once observed, filteredParticipants first emits every participant except
     * the current user.
     */
    private val searchKeyword = MutableLiveData("")
    private val searchKeywordLive: LiveData<String> = searchKeyword

    /**
     * filterParticipants reads groupParticipants.value at that moment, so the result changes only
     * when the keyword changes, not when participants change.
     */
    val filteredParticipants: LiveData<List<ParticipantUser>> = searchKeywordLive.switchMap {
        filterParticipants(it)
    }

    /**
     * The AudioWave is created on the first playAudio or stopAudio call.
     */
    private val audioWaveLazy = lazy { AudioWave() }
    /**
     * Captured at construction. displayLastActivity checks this copy, and refreshXmppConnection
     * replaces it.
     */
    private var xmppConnection: XMPPConnection? = Messaging.getConnection(context)

    private fun getParticipantsLive(conversationDetails: ConversationDetails?): LiveData<List<ParticipantUser>> {
        return if (conversationDetails == null) MutableLiveData()
        else mRepository.observeParticipants(conversationDetails.group!!.uid) ?: MutableLiveData()
    }

    /**
     * -1 maps to a LiveData that never emits. Any other uid is observed in the repository.
     */
    private fun getConversationDetailsLive(uid: Long?): LiveData<ConversationDetails> =
            if (uid == null || uid != -1L)
                @Suppress("UNCHECKED_CAST")
                (mRepository.observeConversation(uid!!) as LiveData<ConversationDetails>)
            else MutableLiveData()

    /**
     * A conversation without a group gets a LiveData that never emits, so groupLiveData keeps no
     * value.
     */
    private fun getGroupLive(conversationDetails: ConversationDetails?): LiveData<Group> =
            if (conversationDetails == null) MutableLiveData()
            else if (conversationDetails.group != null) @Suppress("UNCHECKED_CAST") (mRepository.observeGroup(
                    conversationDetails.group!!.uid,
                    conversationDetails.group!!.serverName
            ) as LiveData<Group>)
            else MutableLiveData()

    /**
     * Membership is observed for the current user's uid within the group.
     */
    private fun groupMembershipLive(conversationDetails: ConversationDetails?): LiveData<Boolean> =
            if (conversationDetails == null) MutableLiveData()
            else if (conversationDetails.group != null) {
                mRepository.observeIsParticipant(
                        conversationDetails.group!!.uid,
                        Messaging.getCurrentUser(context).uid
                )
            } else {
                MutableLiveData(false)
            }

    /**
     * Returns null when the details have no conversation; messageList swaps that null for a silent
     * LiveData. The limit passed is pages + 1, so pageCount 0 asks for 1 and pageCount 2 asks for
     * 3.
     */
    private fun loadMessagesForPages(conversationDetails: ConversationDetails?, pages: Long?): LiveData<List<MessageDetails>>? {
        return if (conversationDetails == null) MutableLiveData()
        else {
            conversationDetails.conversation?.let { conversation ->
                val conversationUid = conversation.uid
                Logger.debug(" conversationDetails : $conversationUid")
                Logger.debug(" numberOfPagesVisible : $pages")

                // The store gives the newest first; the list shows the oldest at the top.
                mRepository
                        .observeMessagesWithLimit(conversationUid, pages!! + 1)
                        .map {
                            // Reversal comes before the reply scan, so the returned list runs
                            // oldest first and index 0 is the oldest loaded message.
                            return@map trackOldestReplyTime(it.reversed())
                        }
            }
        }
    }

    // Makes sure the messages that visible replies point to are loaded as well
    private fun trackOldestReplyTime(messageList: List<MessageDetails>): List<MessageDetails> {
        // A copy is returned, so the list from the repository is not handed out directly.
        val resultList = ArrayList<MessageDetails>(messageList)
        // Long.MAX_VALUE stays as a sentinel when no loaded message is a reply.
        var oldestReplyTime = Long.MAX_VALUE
        resultList.forEach { messageDetails ->
            if (messageDetails.replyMessage != null) {
                val parentTimestamp = messageDetails.replyMessage!!.dateTime!!.time
                if (parentTimestamp < oldestReplyTime) {
                    oldestReplyTime = messageDetails.replyMessage!!.dateTime!!.time
                }
            }
        }
        // For example, if replies point at parents from 09:00 and 08:00, loadMessagesUpTo(08:00)
        // widens pageCount. That re-triggers the switchMap and this mapping again. The loop
        // settles because showPages posts only when more pages are needed than now.
        if (oldestReplyTime != Long.MAX_VALUE)
            loadMessagesUpTo(Date(oldestReplyTime))

        return resultList
    }

    /**
     * Searches only the loaded list. A message outside the loaded pages gives null.
     */
    override fun findMessageById(id: String): MessageDetails? {
        return messageList.value?.firstOrNull { it.message!!.messageId == id }
    }

    /**
     * Returns -1 when the list has no value or no message has the id.
     */
    fun findMessagePosition(id: String): Int {
        return messageList.value?.indexOfFirst { it.message!!.messageId == id } ?: -1
    }

    /**
     * The media kind is checked first and the direction only for other files. A null attachment
     * falls through to the incoming or outgoing directory.
     */
    private fun getAttachmentDirectory(attachment: Attachment?, incoming: Boolean): File {
        return when {
            attachment?.isAudio == true -> ImageFileDirectory.audioDirectory()
            attachment?.isImage == true -> ImageFileDirectory.imageDirectory()
            attachment?.isVideo == true -> ImageFileDirectory.videoDirectory()
            incoming -> ImageFileDirectory.incomingDirectory()
            else -> ImageFileDirectory.outgoingDirectory()
        }
    }

    /**
     * Goes through the MessageRepository singleton rather than mRepository, as a direct call
     * rather than an observation.
     */
    private fun getParticipants(uid: Long) = MessageRepository.getInstance(context).getParticipants(uid)

    /**
     * Ranks the other participants' presence codes, skipping the local user and anyone absent from
     * the map. Any AVAILABLE returns at once. Otherwise BREAK beats LONG_BREAK, which beats
     * OFF_WORK, which beats OFFLINE, and 0 means nobody matched. Example: OFFLINE, then
     * LONG_BREAK, then OFF_WORK gives LONG_BREAK. A code outside these five leaves the result
     * unchanged.
     */
    private fun getBestPresenceState(uid: Long, presencesMap: HashMap<String, JSONObject>): Int {
        val currentUserJID = Messaging.getInstance().getLocalUserId(context)
        var currentState = 0

        getParticipants(uid).forEach {
            val userJID = it.user.id
            if (presencesMap.containsKey(userJID) && userJID != currentUserJID) {
                // JSONObject.getInt throws JSONException when an entry has no integer state.
                val state = presencesMap[userJID]?.getInt("state")
                when {
                    state == State.AVAILABLE.state -> return State.AVAILABLE.state
                    state == State.BREAK.state -> {
                        currentState = State.BREAK.state
                    }
                    state == State.LONG_BREAK.state && currentState != State.BREAK.state -> {
                        currentState = State.LONG_BREAK.state
                    }
                    state == State.OFF_WORK.state &&
                            (currentState != State.BREAK.state && currentState != State.LONG_BREAK.state) -> {
                        currentState = State.OFF_WORK.state
                    }
                    state == State.OFFLINE.state &&
                            (currentState != State.OFF_WORK.state && currentState != State.BREAK.state
                                    && currentState != State.LONG_BREAK.state) -> {
                        currentState = State.OFFLINE.state
                    }
                }
            }
        }

        return currentState
    }

    // Meeting always wins; otherwise the new status replaces the current one only where it ranks higher
    fun getBestStatus(newStatus: String?, currentStatus: String?): String? {
        Logger.warning("getBestStatus currentStatus : $currentStatus , newStatus : $newStatus")
        val state = when {
            currentStatus.equals(context.resources.getString(State.MEETING.status), true) ||
                    newStatus.equals(context.resources.getString(State.MEETING.status), true) -> {
                context.resources.getString(State.MEETING.status)
            }
            (currentStatus.equals(context.resources.getString(State.BREAK.status), true) &&
                    newStatus.equals(context.resources.getString(State.MEETING.status), true)) -> {
                context.resources.getString(State.MEETING.status)
            }
            (currentStatus.equals(context.resources.getString(State.OFF_WORK.status), true) &&
                    (newStatus.equals(context.resources.getString(State.BREAK.status), true) ||
                            newStatus.equals(context.resources.getString(State.MEETING.status), true))) ||
                    (currentStatus.equals(context.resources.getString(State.VACATION.status), true) &&
                            (newStatus.equals(context.resources.getString(State.BREAK.status), true) ||
                                    newStatus.equals(context.resources.getString(State.MEETING.status), true) ||
                                    newStatus.equals(context.resources.getString(State.OFF_WORK.status), true))) ||
                    currentStatus.equals(context.resources.getString(State.OFFLINE.status), true) ||
                    currentStatus.equals(context.resources.getString(State.AVAILABLE.status), true) ||
                    currentStatus.isNullOrEmpty() -> {
                newStatus
            }
            else -> {
                currentStatus
            }
        }
        Logger.warning("getBestStatus : $state")
        return state
    }

    fun getPresenceState(uid: Long, presencesMap: HashMap<String, JSONObject>): Int {
        return getBestPresenceState(uid, presencesMap)
    }

    /**
     * Takes the first State whose code matches. An unmatched 3 maps to OFF_WORK, and any other
     * unmatched code maps to AVAILABLE.
     */
    fun getStateFromCode(presenceCode: Int): State {
        for (item in State.values()) {
            if (item.state == presenceCode) {
                return item
            }
        }

        return if (presenceCode == 3) State.OFF_WORK
        else State.AVAILABLE
    }

    /**
     * The status text takes precedence over the code, and the code is consulted only when the
     * translated status matches none of the five named states. Example: code AVAILABLE with status
     * meeting gives the meeting image.
     */
    fun getPresenceImageResource(presenceCode: Int, newPresenceStatus: String?): Int {
        val status = translateStatus(newPresenceStatus)

        return when {
            status.equals(context.resources.getString(State.MEETING.status), true) -> {
                State.MEETING.imageResource
            }
            status.equals(context.resources.getString(State.BREAK.status), true) -> {
                State.BREAK.imageResource
            }
            status.equals(context.resources.getString(State.OFF_WORK.status), true) -> {
                State.OFF_WORK.imageResource
            }
            status.equals(context.resources.getString(State.VACATION.status), true) -> {
                State.VACATION.imageResource
            }
            status.equals(context.resources.getString(State.OFFLINE.status), true) -> {
                State.OFFLINE.imageResource
            }
            else -> getStateFromCode(presenceCode).imageResource
        }
    }

    /**
     * Maps an identifier string to its localized display status by exact, case-sensitive
     * comparison. An unmatched value, null included, is returned unchanged.
     */
    fun translateStatus(status: String?): String? {
        for (item in State.values()) {
            if (context.resources.getString(item.identifier) == status) {
                return context.resources.getString(item.status)
            }
        }

        return status
    }


    /**
     * Returns an image resource, not text. The state ranking is the same as in
     * getBestPresenceState, and statuses are folded through getBestStatus, except OFFLINE, which
     * takes the participant's status directly. Any AVAILABLE participant returns the AVAILABLE
     * image at once.
     */
    fun getPresenceStatusText(uid: Long, presencesMap: HashMap<String, JSONObject>): Int {
        val currentUserJID = Messaging.getInstance().getLocalUserId(context)
        var currentState = 0
        var currentStatus: String? = ""

        getParticipants(uid).forEach {
            val userJID = it.user.id
            if (presencesMap.containsKey(userJID) && userJID != currentUserJID) {
                val state = presencesMap[userJID]?.getInt("state")
                // optString gives an empty string when an entry has no status.
                val newStatus = presencesMap[userJID]!!.optString("status", "")
                when {
                    state == State.AVAILABLE.state -> return State.AVAILABLE.imageResource
                    state == State.BREAK.state -> {
                        currentState = State.BREAK.state
                        currentStatus = getBestStatus(newStatus, currentStatus)
                    }
                    state == State.LONG_BREAK.state && currentState != State.BREAK.state -> {
                        currentState = State.LONG_BREAK.state
                        currentStatus = getBestStatus(newStatus, currentStatus)
                    }
                    state == State.OFF_WORK.state &&
                            (currentState != State.BREAK.state && currentState != State.LONG_BREAK.state) -> {
                        currentState = State.OFF_WORK.state
                        currentStatus = getBestStatus(newStatus, currentStatus)
                    }
                    state == State.OFFLINE.state &&
                            (currentState != State.OFF_WORK.state && currentState != State.BREAK.state
                                    && currentState != State.LONG_BREAK.state) -> {
                        currentState = State.OFFLINE.state
                        currentStatus = newStatus
                    }
                }
            }
        }

        return getPresenceImageResource(currentState, currentStatus)
    }

    /**
     * Collects display names, not ids, of the other participants whose code equals states. A
     * states value of 2 or 3 accepts either code. The names are sorted with empty names last.
     */
    fun getSortedUserIds(uid: Long, presencesMap: HashMap<String, JSONObject>, states: Int): MutableList<String> {
        val currentUserJID = Messaging.getInstance().getLocalUserId(context)
        val userIds = mutableListOf<String>()

        getParticipants(uid).filter {
            val presence = presencesMap[it.user.id]
            val isMember = it.user.id != currentUserJID && presencesMap.containsKey(it.user.id)
            when (states) {
                // Both lookups read the same map entry, presence being presencesMap[it.user.id].
                2, 3 -> isMember && (presence?.getInt("state") == 2 || presencesMap[it.user.id]?.getInt("state") == 3)
                else -> isMember && presence?.getInt("state") == states
            }
        }.forEach { userIds.add(it.user.getDisplayName(context)) }

        // Example: Bo, an empty name and Al sort to Al, Bo and then the empty name.
        Collections.sort(userIds, EmptyLastComparator.instance(Comparator<String> { s1, s2 -> s1.compareTo(s2) }))

        return userIds
    }

    // Orders empty strings after all others
    object EmptyLastComparator {
        /**
         * Compares against the empty string by equality, so for non-String T only the wrapped
         * comparator decides. Two empty values compare as 0, and an empty first value sorts after
         * any other.
         */
        fun <T> instance(comparator: Comparator<T>): Comparator<T> = Comparator { s1, s2 ->
            when {
                s1 == "" && s2 == "" -> 0
                s1 == "" -> 1
                s2 == "" -> -1
                else -> comparator.compare(s1, s2)
            }
        }
    }

    /**
     * Launches a write of the current conversation row to the repository. It does nothing while
     * conversationDetails has no value.
     */
    private fun deleteConversation() {
        viewModelScope.launch {
            conversationDetails.value?.conversation?.let {
                mRepository.insertConversation(it)
            }
        }
    }

    /**
     * Nothing is written while conversationDetails has no value or it carries no conversation.
     */
    private fun insertNewConversation() {
        viewModelScope.launch {
            conversationDetails.value?.conversation?.let {
                mRepository.insertConversation(it)
            }
        }
    }

    /**
     * The message is stored under the conversation uid, falling back to the uid in the arguments'
     * serialized details. It gets an sms flag when targetId starts with sms, ignoring case. It is
     * then sent over XMPP with the same generated id. When no uid is found nothing is stored, but
     * the message is still sent.
     */
    fun onSendTextMessage(text: String, replyMessageId: String, senderUid: Long) {
        viewModelScope.launch {
            val messageId = Messaging.getInstance().generateMessageId(context)

            val sendUid = conversationUid.value
                    ?: (arguments?.getSerializable("conversation_detail") as ConversationDetails).conversation?.uid
            val message =
                if (sendUid != null)
                    Message(
                            messageId!!, sendUid, System.currentTimeMillis(), text, replyMessageId, senderUid,
                            targetId.startsWith("sms", true)
                    )
                else null
            message?.let { mRepository.insertMessage(it) }
            xmppMessageUtils.sendMessage(
                    targetId,
                    messageId!!,
                    serverName,
                    text,
                    isGroup,
                    replyMessageId
            )
        }
    }

    /**
     * Runs over the current loaded list. A one-to-one chat with no messages has its conversation
     * row written. If the newest message (the last, as the list is oldest first) is incoming and
     * differs from the last one acknowledged, a view/read extension is sent once for it.
     */
    fun changeData() {
        Logger.debug("changeData")
        val list = messageList.value
        isEmptyChat = list.isNullOrEmpty() && !isGroup
        if (isEmptyChat) {
            insertNewConversation()
            isEmptyChat = false
        }
        list?.let { msgList ->
            if (msgList.isNotEmpty() && msgList[msgList.lastIndex].message!!.isIncoming) {
                val id = msgList[msgList.lastIndex].message!!.messageId
                if (lastSentViewMessageId == null || lastSentViewMessageId != id) {
                    Logger.debug("sendViewAndReadExtension -> isInit")
                    viewModelScope.launch {
                        xmppMessageUtils.sendViewAndReadExtension(context, targetId, serverName, id, isGroup)
                    }
                    lastSentViewMessageId = id
                }
            }
        }
    }

    fun isMessageListEmpty() = messageList.value.isNullOrEmpty()

    /**
     * Counts the conversation's messages since dateTime, adds one and widens the pages through
     * showPages. For example, 120 messages since gives a count of 121 and, at 50 per page,
     * pageCount 2. It runs on Dispatchers.Default, and a null date does nothing.
     */
    fun loadMessagesUpTo(dateTime: Date?) {
        dateTime?.let {
            viewModelScope.launch {
                withContext(Dispatchers.Default) {
                    val conversation = conversationDetails.value?.conversation
                    conversation?.let {
                        showPages(mRepository.getMessageCountSince(it.uid, dateTime) + 1)
                    }
                }
            }
        }
    }

    /**
     * Looks up the message in the store by id and resends it through the normal paths. A text
     * message goes through onSendTextMessage as the current user. A file is rebuilt from its
     * stored directory and name and goes through sendFileMessage with the body as its caption.
     * Neither path carries a reply id.
     */
    fun forwardMsg(forwardMsgId: String) {
        viewModelScope.launch {
            // The forwarded message is another conversation's: it is looked up in the store
            val forwardDetails = mRepository.getMessageDetailsById(forwardMsgId) ?: return@launch
            val forwardMsg = forwardDetails.message!!
            val attachment = forwardDetails.attachment

            if (attachment == null) {
                onSendTextMessage(forwardMsg.body ?: "", "", Messaging.getCurrentUser(context).uid)
            } else {
                val attachmentFile = File(
                        getAttachmentDirectory(
                                attachment,
                                forwardMsg.isIncoming
                        ), attachment.name ?: ""
                )
                sendFileMessage(
                        attachmentFile,
                        ImageFileDirectory.getMimeType(attachmentFile.path),
                        attachment.attachmentType,
                        "",
                        forwardMsg.body ?: ""
                )
            }
        }
    }

    /**
     * Only messages with a location open anything. They open ShareLocationActivity in viewing mode
     * at that position's coordinates.
     */
    fun openLocation(activity: Activity, position: Int) {
        val messageDetail = getMessageAt(position)
        messageDetail?.location?.let {
            openShareLocation(
                    activity, it.latitude,
                    it.longitude, true
            )
        }
    }

    /**
     * The message and its location row are stored before sending. The localized location
     * description becomes the body, and the location extension rides along with the XMPP message.
     */
    fun shareLocation(context: Context, locationExtension: LocationPacketExtension, serverName: String, replyMessageId: String) {
        val desc = context.getString(R.string.location_attachment)
        viewModelScope.launch {
            val messageId = Messaging.getInstance().generateMessageId(context)
            insertLocationMessage(messageId!!, locationExtension, replyMessageId, desc)
            xmppMessageUtils.sendMessage(targetId, messageId, this@MessageListViewModel.serverName, desc, isGroup,
                    replyMessageId, locationExtension)
        }
    }

    /**
     * The sender is the current user. The Location row is keyed by msgId and inserted even when no
     * conversation uid was found for the message row.
     */
    suspend fun insertLocationMessage(msgId: String, locationExtension: LocationPacketExtension,
                                      replyMessageId: String, body: String) {
        val sendUid = conversationUid.value
                ?: (arguments?.getSerializable("conversation_detail") as ConversationDetails).conversation?.uid
        val currentUid = Messaging.getCurrentUser(context).uid

        val message =
            if (sendUid != null)
                Message(
                        msgId, sendUid, System.currentTimeMillis(), body, replyMessageId,
                        currentUid, targetId.startsWith("sms", true)
                )
            else null
        val location = Location(msgId, locationExtension.isLive, locationExtension.latitude,
                locationExtension.longitude)
        message?.let { mRepository.insertMessage(it) }
        mRepository.insertLocation(location)
    }

    /**
     * Rejects invalid paths, files over the size limit and the listed executable extensions,
     * toasting for the last two. The size check uses whole megabytes by integer division, so with
     * the limit of 20 a 20.9 MB file passes and a 21 MB file is refused. When needCopy is set, the
     * file is first copied into a public directory chosen by MIME type.
     */
    fun sendFile(
        path: String?,
        needCopy: Boolean,
        replyMessageId: String = "",
        caption: String = ""
    ) {
        if (path != null && ImageFileDirectory.isValidPath(path)) {
            var file = File(path)

            val maxFileSize =
                if (Messaging.getInstance().getConfiguration() != null &&
                        Messaging.getInstance().isCustomFileSizeEnabled(context)
                )
                    Messaging.getInstance().getMaxUploadSize(context)
                else 20
            if (file.length() / 1024 / 1024 > maxFileSize) {

                Toast.makeText(
                        context, String.format(
                        context.getString(R.string.file_too_large),
                        maxFileSize
                ), Toast.LENGTH_LONG
                )
                        .show()
                return
            }
            val fileName = file.name
            if (fileName.endsWith(".com") || fileName.endsWith(".exe") ||
                    fileName.endsWith(".bat") || fileName.endsWith(".cmd")
            ) {
                Toast.makeText(context, "Unsupported file type", Toast.LENGTH_LONG).show()
                return
            }

            if (needCopy) {
                val mimeType = ImageFileDirectory.getMimeType(file.path)
                val publicDir: File = when {
                    mimeType != null && mimeType.contains("video/") -> ImageFileDirectory.videoDirectory()
                    mimeType != null && mimeType.contains("image/") -> ImageFileDirectory.imageDirectory()
                    mimeType != null && mimeType.contains("audio/") -> ImageFileDirectory.audioDirectory()
                    else -> ImageFileDirectory.outgoingDirectory()
                }
                val extension = file.name
                var newFile = File(publicDir, extension)
                var cnt = 0
                // Append a counter to the name until it no longer clashes with an existing file
                while (newFile.exists()) {
                    // Example: photo.v2.jpg splits into photo, v2 and jpg. A clash therefore tries
                    // photo_01.jpg, then photo_02.jpg and so on.
                    val stringArray = extension.split(".")
                    val newName = stringArray[0] + "_" + formatPadded(++cnt) + "." +
                            stringArray[stringArray.size - 1]
                    newFile = File(publicDir, newName)
                }

                ImageFileDirectory.copyFile(file, newFile)
                file = newFile
            }
            var isSpecialFile = false
            // Files under an Images or Videos path are scanned into the media store. A path
            // containing Voice Clip is sent with attachment type 1, and every other file with 0.
            when {
                file.absolutePath.contains("Images") -> ImageFileDirectory.scanFile(
                        context,
                        file
                )
                file.absolutePath.contains("Videos") -> ImageFileDirectory.scanFile(
                        context,
                        file
                )
                file.absolutePath.contains("Voice Clip") -> isSpecialFile = true
            }
            val fileType = ImageFileDirectory.getMimeType(file.path)
            Logger.debug("Send file type: $fileType")

            sendFileMessage(file, fileType, if (isSpecialFile) 1 else 0, replyMessageId, caption)
        }
    }

    /**
     * The images and captions lists are parallel by index. Each image is copied into the image
     * directory with the same clash renaming, scanned and sent with the caption at the same index.
     * Without a captions list the copies are still made, but nothing is sent. The picker state is
     * cleared afterwards.
     */
    fun sendImagesFromIntent(replyMessageId: String, intent: Intent?) {
        if (intent != null) {
            val resultImages = intent.getStringArrayListExtra("images")
            val resultCaptions = intent.getStringArrayListExtra("captions")
            val publicDir = ImageFileDirectory.imageDirectory()
            resultImages?.let {
                it.forEachIndexed { i, value ->
                    val tmpFile = File(value)
                    var newFile = File(publicDir, tmpFile.name)
                    var cnt = 0
                    while (newFile.exists()) {
                        val extension = tmpFile.name
                        val stringArray = extension.split(".")
                        val newName = stringArray[0] + "_" + formatPadded(++cnt) + "." +
                                stringArray[stringArray.size - 1]
                        newFile = File(publicDir, newName)
                    }
                    ImageFileDirectory.copyFile(tmpFile, newFile)
                    ImageFileDirectory.scanFile(context, newFile)
                    val fileType = ImageFileDirectory.getMimeType(newFile.path)

                    resultCaptions?.let {
                        sendFileMessage(newFile, fileType, 0,
                                replyMessageId, resultCaptions[i])
                    }
                }
                MediaPickerManager.clear(context)
            }
        }
    }

    /**
     * Two digits at least: 7 gives 07 and 12 gives 12.
     */
    private fun formatPadded(position: Int) =
            if (position < 10) "0$position" else position.toString()

    /**
     * A null file only shows a toast. Otherwise the local message and attachment rows are written
     * in a launched coroutine, and the upload task starts on the thread pool under the same
     * message id. The coroutine is not awaited before the upload begins.
     */
    private fun sendFileMessage(
            file: File?,
            fileType: String?,
            attachmentType: Int,
            replyMessageId: String,
            caption: String
    ) {
        file?.let {
            val messageId = Messaging.getInstance().generateMessageId(context)
            Logger.debug("msgId: $messageId, srcFile: ${it.path}, targetId: $targetId")
            insertLocalAttachmentMessage(
                    messageId!!,
                    it,
                    fileType,
                    attachmentType,
                    replyMessageId,
                    caption,
                    Messaging.getCurrentUser(context).uid
            )
            AttachmentUploadTask(
                    it,
                    messageId, targetId, context, isGroup, attachmentType, isImageFile(it),
                    serverName, replyMessageId, caption
            )
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } ?: Toast.makeText(context, "Failed to get file!!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Treated as an image when the MIME type starts with image/, or when the path contains .png or
     * .jpg anywhere.
     */
    private fun isImageFile(file: File) =
            (ImageFileDirectory.getMimeType(file.path)
                    ?.startsWith("image/") == true) || file.toString().contains(".png") || file.toString().contains(".jpg")

    /**
     * Suspends the caller until a last activity has been fetched or the scope is cancelled. It
     * first sends a subscribe presence to the contact's address built from targetId and
     * serverName. It returns at once when the stored connection is missing or disconnected.
     */
    suspend fun displayLastActivity() {
        var getAgain = false
        val connection = xmppConnection
        if (connection == null || !connection.isConnected) {
            Logger.debug("Connection is null or not connected. Won't query last activity")
            return
        }

        try {
            val jid = DomainManager.buildServerAddress(context, targetId, serverName)
            Logger.debug("jid: $jid")
            xmppConnection?.sendStanza(Presence(Presence.Type.subscribe).apply {
                to = JidUtils.toJid(jid)
            })

            // Keep querying until the last activity has been fetched once, off the main thread
            lastActivityJob = viewModelScope.async(Dispatchers.IO) {
                // Each try waits 1.5 s before querying. A failure or a missing connection adds 1 s
                // and tries again. Two failures followed by a success therefore take about 1.5 + 1
                // + 1.5 + 1 + 1.5 = 6.5 s.
                do {
                    getAgain = if (Messaging.getConnection(context) != null) {
                        try {
                            delay(1500)
                            val lastActivity = xmppMessageUtils.getLastActivity(jid)
                            lastActivityText.postValue(
                                formatLastActivity(
                                    TimeUnit.SECONDS.toMillis(lastActivity.idleTime)
                                )
                            )
                            false
                        } catch (e: Exception) {
                            delay(1000)
                            true
                        }
                    } else {
                        delay(1000)
                        true
                    }
                } while (getAgain)
            }
            lastActivityJob?.await()
            if (!getAgain) {
                lastActivityJob?.cancel()
            }
        } catch (e: SmackException.NotConnectedException) {
            e.printStackTrace()
            lastActivityJob?.cancel()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            lastActivityJob?.cancel()
        }
    }

    /**
     * dayStart is how long ago the current day began on this calendar, and displayTime is the
     * moment of the last activity. Zero idle gives the online text. Less idle than dayStart means
     * earlier today and shows a time; otherwise a date is shown. Example: at 14:00, 3 h idle shows
     * 11:00, while 20 h idle falls on the previous day and shows a date.
     */
    private fun formatLastActivity(lastActivityTime: Long): String {
        Logger.debug("Last activity time = %s", TimeUnit.MILLISECONDS.toSeconds(lastActivityTime))
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        val dayStart = System.currentTimeMillis() - calendar.timeInMillis
        val displayTime = System.currentTimeMillis() - lastActivityTime
        val cal = Calendar.getInstance()
        cal.timeInMillis = displayTime
        return when {
            lastActivityTime == 0L -> {
                isOnline.postValue(false)
                context.getString(R.string.online)
            }
            lastActivityTime < dayStart -> {
                isOnline.postValue(true)
                context.getString(R.string.last_seen_at, AppSettings.formatTimeMedium(displayTime))
            }
            else -> {
                isOnline.postValue(true)
                context.getString(R.string.last_seen_at, AppSettings.formatMediumDate(displayTime))
            }
        }
    }

    /**
     * A null task is ignored. Otherwise it runs on AsyncTask's thread pool.
     */
    private fun executeDownload(task: AttachmentDownloadTask?) {
        task?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Writes the local message row and the attachment row for an outgoing file. The file's length
     * and name are recorded, with an empty type when the MIME type is unknown. The attachment row
     * is written even when no conversation uid was found for the message.
     */
    private fun insertLocalAttachmentMessage(
        msgId: String, file: File, fileType: String?,
        attachmentType: Int, replyId: String, text: String,
        senderUid: Long
    ) {
        viewModelScope.launch {
            val sendUid = conversationUid.value
                    ?: (arguments?.getSerializable("conversation_detail") as ConversationDetails).conversation?.uid
            val message: Message? = sendUid?.let {
                Message(
                        msgId, it, System.currentTimeMillis(), text, replyId, senderUid,
                        targetId.startsWith("sms", true)
                )
            }
            val attachment = Attachment(
                    msgId, AppSettings.md5Hex(file.name), file.length(),
                    file.name, fileType ?: "", attachmentType
            )
            message?.let { mRepository.insertMessage(it) }
            mRepository.insertAttachment(attachment)
        }
    }

    /**
     * While the message id is in the shared in-progress map, only an error event is posted.
     * Otherwise the download runs once PermissionHelper grants storage access. A position with no
     * message gives a null task, which executeDownload ignores.
     */
    fun downloadFile(position: Int, activity: Activity) {
        val messageDetails = getMessageAt(position)

        Logger.debug("downloadFile : %s", messageDetails)
        if (Messaging.getInstance().attachmentMsgIdsInProgress
                        .containsKey(messageDetails?.message?.messageId)
        ) {
            downloadErrorEvent.postValue(Event("The file is not finished uploading/downloading yet"))
        } else {
            val task = messageDetails?.let { AttachmentDownloadTask(it) }
            PermissionHelper.checkStorage(activity) { executeDownload(task) }
        }
    }

    fun shareMessage(activity: Activity, bean: MessageDetails, fileProviderPackage: String) {
        val shareIntent: Intent?

        if (bean.attachment != null) {
            // A size of 0 means the file is not on the device yet, so nothing is shared.
            if (bean.attachment?.size!!.toInt() == 0) {
                Toast.makeText(activity, R.string.please_dowload_file_first, Toast.LENGTH_SHORT).show()
                return
            }
            val file = bean.attachment!!.getFile(bean.message!!.isIncoming)
            // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
            // provider's configured paths.
            val uri = FileProvider.getUriForFile(activity, fileProviderPackage, file)

            shareIntent = ShareCompat.IntentBuilder.from(activity)
                    .setType(ImageFileDirectory.getMimeType(file.path))
                    .setStream(uri)
                    .setChooserTitle(activity.getString(R.string.share_file))
                    .createChooserIntent()
        } else if (bean.location != null) {
            val longitude = bean.location?.longitude?.toDouble()
            val latitude = bean.location?.latitude?.toDouble()


            // A location is shared as plain text: a maps directions address built from the
            // latitude and longitude.
            val body = "http://maps.google." +
                    "com/maps?daddr=$latitude,$longitude"

            shareIntent = ShareCompat.IntentBuilder.from(activity)
                    .setType("text/plain")
                    .setText(body)
                    .setChooserTitle(activity.getString(R.string.share_location))
                    .createChooserIntent()
        } else {
            shareIntent = ShareCompat.IntentBuilder.from(activity)
                    .setType("text/plain")
                    .setText(bean.message!!.body)
                    .setChooserTitle(activity.getString(R.string.share_message))
                    .createChooserIntent()
        }

        // A chooser with no matching activity gets a toast instead of being started.
        if (shareIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(shareIntent)
        } else {
            Toast.makeText(activity, activity.getString(R.string.no_compatible_viewer),
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The file lives in the video directory when ImageFileDirectory.getFileType gives 1. Otherwise
     * it is in the incoming or outgoing directory, by the message's direction. The viewer gets
     * read and write grants on the content URI. Any Throwable, such as FileProvider rejecting the
     * path or no viewer existing, ends in a toast.
     */
    fun openAttachment(activity: Activity, position: Int, fileProviderPackage: String) {
        val attachment = messageList.value?.get(position)?.attachment

        if (attachment == null) {
            Logger.warning("Not attachment to open!")
            return
        }

        val fileName = attachment.name
        val attachmentDirectory =
            if (ImageFileDirectory.getFileType(fileName) == 1) ImageFileDirectory.videoDirectory()
            else if (messageList.value?.get(position)?.message?.isIncoming == true)
                ImageFileDirectory.incomingDirectory()
            else ImageFileDirectory.outgoingDirectory()
        val file = File(attachmentDirectory, fileName?:"")

        try {
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(FileProvider.getUriForFile
            (activity, fileProviderPackage, file), ImageFileDirectory.getMimeType(file.path))
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            activity.startActivity(viewIntent)
        } catch (e: Throwable) {
            Toast.makeText(activity, activity.getString(R.string.no_compatible_viewer),
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hands the viewer the one message, its position, the whole conversation details and the theme
     * colours as extras. An IndexOutOfBoundsException from a stale position is logged instead of
     * crashing.
     */
    fun openAttachmentActivity(activity: Activity, position: Int, fileProviderPackage: String, colorPrimary: Int, colorPrimaryDark: Int) {
        try {
            val intent = Intent(activity, AttachmentActivity::class.java)
            intent.putExtra("extra_messages", messageList.value?.get(position) as Serializable)
            intent.putExtra("extra_position", position)
            intent.putExtra("extra_file_provider_package", fileProviderPackage)
            intent.putExtra("extra_status_color", colorPrimaryDark)
            intent.putExtra("extra_theme_color", colorPrimary)
            intent.putExtra("extra_conversation_detail", conversationDetails.value as Serializable)
            activity.startActivity(intent)
        } catch (e: IndexOutOfBoundsException) {
            Logger.warning("position: $position")
            e.printStackTrace()
        }

    }

    /**
     * Used before re-uploading a file. It stamps the stored message with the current time and sets
     * its state to 0.
     */
    fun updateMessage(msgId: String) {
        viewModelScope.launch {
            val msg = mRepository.getMessageDetailsById(msgId)

            msg?.let {
                val message = it.message
                message!!.dateTime = Date(System.currentTimeMillis())
                message.state = 0
                mRepository.updateMessage(message)
            }
        }
    }

    /**
     * Returns null when the list has no value, and throws IndexOutOfBoundsException for a position
     * outside it.
     */
    fun getMessageAt(position: Int): MessageDetails? {
        return messageList.value?.get(position)
    }

    /**
     * Changes the attachment object held in the loaded list in place, then persists it through the
     * repository singleton. A message outside the loaded pages is not updated.
     */
    fun updateAttachmentId(messageId: String, uploadedFileId: String) {
        messageList.value?.forEachIndexed { _, item ->
            if (item!!.message!!.messageId == messageId) {
                Logger.debug("Existing Id: ${item.attachment?.id}")
                item.attachment?.id = uploadedFileId
                item.attachment?.let {
                    MessageRepository.getInstance(context).updateAttachment(it)
                    Logger.debug("Uploaded Id: ${uploadedFileId}")
                }
            }
        }
    }

    /**
     * Resolves the conversation by address on Dispatchers.Default, passing isMUC through, then
     * posts its uid and marks it current in the repository. The two branches differ only in that
     * flag.
     */
    fun initViewModel(targetId: String, serverName: String, isMUC: Boolean) {
        this.targetId = targetId
        this.serverName = serverName
        this.isGroup = isMUC
        if (isMUC) {
            viewModelScope.launch {
                val conversation = withContext(Dispatchers.Default) {
                    MessageRepository.getInstance(context).getConversationByJID(targetId, serverName, true)
                }
                conversationUid.postValue(conversation!!.uid)
                MessageRepository.getInstance(context).setCurrentConversation(conversation.uid)
            }
            return
        }
        viewModelScope.launch {
            val conversation = withContext(Dispatchers.Default) {
                MessageRepository.getInstance(context).getConversationByJID(targetId, serverName, false)
            }
            conversationUid.postValue(conversation!!.uid)
            MessageRepository.getInstance(context).setCurrentConversation(conversation.uid)
        }
    }

    /**
     * targetId and serverName come from the group or the user, depending on the conversation's
     * group flag. The uid and display message are taken only while no conversation is selected
     * (uid -1), so later calls refresh only targetId, serverName and isGroup. LiveData.setValue
     * requires the main thread.
     */
    fun setConversation(conversation: ConversationDetails) {
        isGroup = conversation.conversation?.isGroup ?: false
        if (isGroup) {
            targetId = conversation.group?.id.toString()
            serverName = conversation.group?.serverName.toString()
        } else {
            targetId = conversation.user?.id.toString()
            serverName = conversation.user?.serverName.toString()
        }

        if (conversationUid.value == -1L) {
            conversation.conversation?.let {
                conversationUid.value = it.uid
                MessageRepository.getInstance(context).setCurrentConversation(it.uid)
            }

            displayMessage = conversation.displayMessage
        }
    }

    /**
     * Probes the next page from the store: with pageCount 2 it asks for page 3. pageCount grows
     * only when that page holds messages, so the server is never asked from here.
     */
    fun loadMoreMessagesFromDatabase() {
        Logger.debug("loadMoreMessagesFromDatabase : init")
        viewModelScope.launch(Dispatchers.Default) {
            val currentListMessages = mRepository.getMessagesPage(conversationUid.value?: -1, offsetLive.value!! + 1)
            Logger.debug("loadMoreMessagesFromDatabase : getMessagesOfLastPage isEmpty ${currentListMessages.isEmpty()}")
            if (currentListMessages.isNotEmpty()) addNewPageOfMessages()

        }
    }

    /**
     * Same probe as loadMoreMessagesFromDatabase, but an empty page falls through to the server.
     * The callback runs on a Dispatchers.Default thread when the page is local.
     */
    fun loadMoreMessages(callback: LoadCallback) {
        Logger.debug("loadMoreMessages: init")
        viewModelScope.launch(Dispatchers.Default) {
            val currentListMessages = mRepository.getMessagesPage(conversationUid.value?: -1, offsetLive.value!! + 1)
            if (currentListMessages.isEmpty()) {
                Logger.debug("loadMoreMessages: from server")
                loadMoreMessagesFromServer(callback)
            } else {
                Logger.debug("loadMoreMessages: from local database")
                addNewPageOfMessages()
                callback.onComplete(true)
            }
        }
    }

    /**
     * Reads the current value and posts one more. The list re-queries with the larger limit once
     * the post lands on the main thread.
     */
    fun addNewPageOfMessages() {
        Logger.debug("addNewPageOfMessages: number of pages set to ${pageCount.value!! + 1}")
        pageCount.postValue(pageCount.value!! + 1)
    }

    fun loadMoreMessagesFromServer(callback: LoadCallback) {
        viewModelScope.launch {
            Logger.debug("loadMoreMessagesFromServer start:$conversationDetails")
            val currentListMessages = messageList.value
            // The list runs oldest first, so index 0 is the oldest loaded message and serves as
            // the anchor for older history. It is empty when nothing is loaded.
            val oldestId: String = if (currentListMessages != null && currentListMessages.isNotEmpty()) {
                Logger.debug("loadMoreMessagesFromServer with message : "+ currentListMessages[0].message)
                currentListMessages[0].message!!.messageId
            } else {
                Logger.debug("loadMoreMessagesFromServer with empty message")
                ""
            }

            val chatMessageManager = ChatMessageManager.getInstance(context)
            if (isGroup) {
                // Both branches ask for 20 messages older than the anchor. They report the inverse
                // of the server's finished flag, so the caller gets true while more history may
                // exist.
                chatMessageManager.loadGroupMessages(conversationDetails.value?.group, oldestId, 20,
                        object : ChatMessageManager.ChatMessageFetchCallback {
                            override fun onComplete(isFinish: Boolean) {
                                onHistoryLoaded(isFinish)
                                callback.onComplete(!isFinish)
                            }
                        }
                )
            } else {
                chatMessageManager
                        .loadMessages(
                                conversationDetails.value?.user?.id, oldestId, 20,
                                conversationDetails.value?.user?.serverName,
                                object : ChatMessageManager.ChatMessageFetchCallback {
                                    override fun onComplete(isFinish: Boolean) {
                                        onHistoryLoaded(isFinish)
                                        callback.onComplete(!isFinish)
                                    }
                                }
                        )
            }
        }
    }


    /**
     * Receives true after a local page is added or while the server has more history, and false
     * once history is exhausted.
     */
    interface LoadCallback {
        fun onComplete(isFinish: Boolean)
    }

    /**
     * An empty keyword keeps every participant except the current user. Otherwise display names
     * are matched as case-insensitive substrings after Locale.ROOT lowercasing, so ann matches
     * Joanna. The result is a new LiveData that already holds its value.
     */
    private fun filterParticipants(keyword: String?): LiveData<List<ParticipantUser>> {
        val listFiltered = mutableListOf<ParticipantUser>()
        if (keyword!!.isEmpty()) {
            groupParticipants.value?.let { listParticipants ->
                listParticipants.forEach {
                    if (Messaging.getCurrentUser(context).id != it.user.id) {
                        listFiltered.add(it)
                    }
                }
            }
        } else {
            groupParticipants.value?.let { listParticipants ->
                listParticipants.forEach {
                    if ((it.user.getDisplayName(context).lowercase(Locale.ROOT))
                                    .contains(keyword.lowercase(Locale.ROOT))
                    ) {
                        if (Messaging.getCurrentUser(context).id != it.user.id) {
                            listFiltered.add(it)
                        }
                    }

                }
            }
        }

        return MutableLiveData<List<ParticipantUser>>(listFiltered)
    }

    /**
     * False on an empty list, even though selectedPosition and getLastPosition could both be -1
     * then.
     */
    fun isLastPositionSelected() =
            messageList.value?.isNotEmpty() == true && selectedPosition == getLastPosition()

    fun isMemberValue() = isMemberLive.value ?: false

    /**
     * Drops statuses for a row that is no longer selected, so a slow answer cannot overwrite a
     * newer selection.
     */
    private fun updateStatuses(statuses: List<MsgStatus>?, position: Int) {
        if (statuses != null && this.selectedPosition == position) {
            messageStatuses.postValue(statuses)
        }
    }

    /**
     * Acts only in one-to-one chats, on outgoing messages or rows without a message. Tapping the
     * selected row clears it. Another row notifies the old position (possibly -1), selects the new
     * one and loads its statuses. Example: selected 3, tap 5: listener(3) is called and 5 becomes
     * selected.
     */
    fun toggleSelection(position: Int, listener: (Int) -> (Unit)) {
        if (!isGroup && (messageList.value?.get(position)?.message == null ||
                        messageList.value!![position]!!.message!!.isIncoming.not())) {
            when (selectedPosition) {
                position -> {
                    listener(position)
                    selectedPosition = -1
                }
                else -> {
                    listener(selectedPosition)
                    selectedPosition = position
                    getMsgStatus(isGroup, position)
                }
            }
        }
    }

    /**
     * The repository returns the current statuses and may report later changes through the
     * callback. Both pass through updateStatuses.
     */
    private fun getMsgStatus(isGroup: Boolean, position: Int) {
        viewModelScope.launch {
            messageList.value?.get(position)?.message?.let {
                val statuses = mRepository.getMessageStatuses(isGroup, it.messageId,
                        it.state) { statusList -> updateStatuses(statusList, position) }
                updateStatuses(statuses, position)
            }
        }
    }

    fun getLastPosition(): Int = if (!isMessageListEmpty()) messageList.value!!.lastIndex else -1

    fun getMessageCount(): Int = if (!isMessageListEmpty()) messageList.value!!.size else 0

    /**
     * Holds only until disableInitialLoad. With 0 or 1 loaded messages it is true, and with 2 or
     * more it is false.
     */
    fun shouldShowEmptyState() =
            initialLoad && (messageList.value.isNullOrEmpty() || messageList.value!!.size < 2)

    private fun getAudioWave() = audioWaveLazy.value

    /**
     * Looks in the audio directory by attachment name. A position without an attachment resolves
     * to the directory itself.
     */
    fun playAudio(position: Int, showAudioWave: (Int, Boolean) -> Unit) {
        val name = messageList.value?.get(position)?.attachment?.name ?: ""
        Logger.debug("playAudio : %s", name)
        getAudioWave().play(
                position,
                File(
                        ImageFileDirectory.audioDirectory().path,
                        messageList.value?.get(position)?.attachment?.name ?: ""
                ),
                showAudioWave
        )
    }

    fun stopAudio() {
        getAudioWave().stop()
    }

    /**
     * Call after a reconnect, since displayLastActivity tests the stored connection and not a
     * fresh one.
     */
    fun refreshXmppConnection() {
        xmppConnection = Messaging.getConnection(context)
    }

    /**
     * conversationDetails then stops receiving updates but keeps its last value, and the
     * repository is told no conversation is current.
     */
    fun resetConversationUid() {
        conversationUid.value = -1L
        MessageRepository.getInstance(context).setCurrentConversation(-1L)
    }

    /**
     * Clears the unread counter for the target, then marks the conversation's messages read up to
     * the current time, passed as a string.
     */
    fun resetUnreadCount() {
        viewModelScope.launch {
            Logger.debug("resetUnreadCount targetId: $targetId, serverName: $serverName")
            Messaging.getInstance()
                    .resetUnreadCount(context, targetId, serverName)
            conversationUid.value?.let { uid ->
                withContext(Dispatchers.Default) {
                    conversationDetails.value?.conversation?.let {
                        mRepository.readMessages(it, System.currentTimeMillis().toString())
                    }
                }
            }
        }
    }

    /**
     * True only when domains are configured, serverName is non-empty and serverName is not the
     * local server.
     */
    fun isServerValid() =
            DomainManager.hasDomains(context) &&
            serverName.isNotEmpty() &&
                    !DomainManager.isLocalServer(context, serverName) &&
            serverName.isNotEmpty()

    /**
     * setValue, so it must run on the main thread.
     */
    fun setSearchKeyword(keyword: String) {
        searchKeyword.value = keyword
    }

    fun getServerNameValue() = serverName

    /**
     * A null id is ignored and the current target stays.
     */
    fun setTargetId(targetId: String?) {
        if (targetId != null) {
            this.targetId = targetId
        }
    }

    fun disableInitialLoad() {
        initialLoad = false
    }

    fun resetOffset() {
        Logger.debug("resetOffset: number of pages set to 0")
        pageCount.postValue(0L)
    }

    /**
     * Removes the stored message. The list updates through its repository observation.
     */
    fun deleteMsgById(msgId: String) {
        viewModelScope.launch {
            mRepository.deleteMessageById(msgId)
        }
    }

    fun isSmsConversation(): Boolean = conversationDetails.value?.isSms ?: false

    fun getConversationDetailsValue(): ConversationDetails? = conversationDetails.value

    /**
     * The message captured by the first setConversation takes precedence over the one in the
     * current details.
     */
    fun getDisplayMessageDetails(): MessageDetails? =
            displayMessage ?: conversationDetails.value?.displayMessage

    /**
     * A null key becomes an empty string.
     */
    fun getConversationKey(): String {
        val conversationKey = Messaging.getConversationKey(context, targetId, serverName)
        return if (!conversationKey.isNullOrEmpty()) conversationKey else ""
    }

    /**
     * The stored display message id is looked up among the loaded messages only. An empty id gives
     * null.
     */
    fun findDisplayMessage(): MessageDetails? {
        val displayMessageId = Messaging.getDisplayMessageId(context, targetId, serverName)

        return if (displayMessageId!!.isEmpty()) null
        else findMessageById(displayMessageId)
    }

    /**
     * Viewing mode passes the coordinates and just starts the activity. Picking mode is started
     * for a result, so the calling activity gets the answer in onActivityResult under request code
     * 2018.
     */
    fun openShareLocation(activity: Activity, latitude: String?, longitude: String?, isOpeningShareLocation: Boolean) {
        val intent = Intent(activity, ShareLocationActivity::class.java)

        if (isOpeningShareLocation) {
            intent.putExtra("is_lat_lng", true)
            intent.putExtra("latitude", latitude)
            intent.putExtra("longitude", longitude)

            activity.startActivity(intent)
        } else {
            intent.putExtra("is_lat_lng", false)

            activity.startActivityForResult(intent, 2018)
        }
    }

    /**
     * The two extras tell the share activity to forward the stored message with this id.
     */
    fun startForwardActivity(activity: Activity, msgId: String, shareActivity: Class<out FrsipShareToActivity>) {
        val intent = Intent(activity, shareActivity)
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MESSAGE", true)
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", msgId)
        activity.startActivity(intent)
    }

    /**
     * A text message is resent with its original id and body, with no change to the stored row. A
     * file message first gets a new timestamp and state 0 through updateMessage, then is uploaded
     * again from its stored directory, with the body as caption.
     */
    fun resendMessage(bean: MessageDetails) {
        if (bean.isTextMessage) {
            viewModelScope.launch {
                xmppMessageUtils.sendMessage(
                        targetId,
                        bean.message.messageId,
                        serverName,
                        bean.message.body,
                        isGroup,
                        bean.message.replyMessageId
                )
            }
            return
        }
        val attachment = bean.attachment
        val directory = getAttachmentDirectory(attachment, bean.message.isIncoming)
        updateMessage(bean.message.messageId)
        val file = File(directory, attachment?.name ?: "")
        AttachmentUploadTask(
                file,
                bean.message.messageId, targetId, context, isGroup,
                attachment?.attachmentType ?: 0, attachment != null && attachment.isImage,
                serverName, bean.message.replyMessageId, bean.message.body
        )
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Acts only while isEmptyChat is set. With a conversation key it calls insertNewConversation,
     * and with an empty key deleteConversation.
     */
    fun checkAndInitConversation() {
        if (isEmptyChat) {
            if (Messaging.getConversationKey(context, targetId, serverName) != "") insertNewConversation()
            else deleteConversation()
        }
    }

    /**
     * Groups read groupLiveData, which holds a value only while observed. Until then the name is
     * empty.
     */
    fun getChatName(): String {
        return if (isGroup) groupLiveData.value?.name ?: ""
        else conversationDetails.value?.user?.getName(context) ?: ""
    }

    fun getChatId(): String {
        return if (isGroup) groupLiveData.value?.id ?: ""
        else conversationDetails.value?.user?.id ?: ""
    }

    /** The id of the user or group of the conversation, as the screen was opened with it. */
    fun getOtherId(): String = targetId

    /** The text kept unsent in this conversation. */
    fun getDraft(): String = Messaging.getDraft(context, targetId, serverName)

    /** The loaded message the kept reply draft answers, if any. */
    fun getReplyMessage(): MessageDetails? {
        // An empty reply draft id gives null, as does a reply to a message outside the loaded
        // pages.
        val replyId = Messaging.getReplyDraft(context, targetId, serverName)
        return if (replyId.isEmpty()) null else findMessageById(replyId)
    }

    /** The conversation is on screen: its messages raise no notification. */
    fun markVisible() {
        // The current chat is recorded as targetId@serverName. markInvisible clears it with null.
        Messaging.getInstance().setCurrentChat("$targetId@$serverName")
    }

    fun markInvisible() {
        Messaging.getInstance().setCurrentChat(null)
    }

    /** Takes down the notification of this conversation. */
    fun cancelNotifications() {
        MessageNotifier.update(context, targetId, serverName)
    }

    /** Stops the upload of the message's file: the message is marked failed, to be sent again. */
    fun cancelUpload(messageId: String) {
        // The upload is cancelled first. The stored message is then marked Failed in a coroutine,
        // so resendMessage can upload it again.
        AttachmentUploadTask.cancel(messageId)
        viewModelScope.launch {
            mRepository.getMessage(messageId)?.let {
                it.state = MessageState.Failed.value
                mRepository.updateMessage(it)
            }
        }
    }

    /** Widens the shown pages so that the newest [count] messages are all loaded. */
    private fun showPages(count: Long) {
        // Rounds the count up to pages of 50 and subtracts one, since pageCount 0 already means
        // one page. Example: 121 gives (121 + 49) / 50 - 1 = 2. It only posts when more pages are
        // needed than now.
        val needed = (count + 49) / 50 - 1
        if (needed > (pageCount.value ?: 0L)) pageCount.postValue(needed)
    }

    /** The server has no older messages of this conversation: scrolling up fetches no more. */
    private fun onHistoryLoaded(isFinish: Boolean) {
        // Recorded per username and target, so later loads of this conversation can tell the
        // history is exhausted.
        if (isFinish) HistoryAccess.markExhausted(context, Profile.getUsername(context), targetId)
    }
}
