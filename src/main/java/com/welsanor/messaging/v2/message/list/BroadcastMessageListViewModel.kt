/*
 * Drives a broadcast chat screen: it tracks which conversation is open, derives that
 * conversation's details, messages, group and participants, and sends text, files, images and
 * locations to every id in the broadcast list. Data flows from conversationId through chained
 * switchMap LiveData into the repository's observers, so the derived values only fill in while the
 * UI observes them. Outgoing items are sent once per broadcast target through XmppMessageUtils or
 * AttachmentUploadTask and are also appended locally through addPendingMessage to mutableMessages,
 * which is separate from the repository-backed messagesLive. Message selection, status lookups and
 * last-seen text share mutable fields such as selectedPosition and messageSequence.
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
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.welsanor.messaging.R
import com.welsanor.messaging.activities.FrsipShareToActivity
import com.welsanor.messaging.activities.ShareLocationActivity
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.v2.attachment.AttachmentActivity
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.data.source.MessageDataSource
import com.welsanor.messaging.v2.xmpp.XmppMessageUtils
import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smackx.iqlast.packet.LastActivity
import unnamed.AudioWave
import unnamed.AppSettings
import unnamed.MediaPickerManager
import unnamed.Event
import unnamed.AttachmentDownloadTask
import unnamed.AttachmentUploadTask
import unnamed.ImageFileDirectory
import unnamed.JidUtils
import unnamed.LocationPacketExtension
import unnamed.Logger
import unnamed.ChatViewModel
import unnamed.PermissionHelper

/**
 * ViewModel for one broadcast conversation; arguments may carry the broadcast target list under
 * "broadcastGroups", and when that key is absent broadcastList stays null and the per-target send
 * loops do nothing.
 */
class BroadcastMessageListViewModel(
    private val mRepository: MessageDataSource,
    private val context: Application,
    private val arguments: Bundle?
) : ChatViewModel() {

    /**
     * Root of the LiveData chain; -1 means no conversation is selected and makes
     * conversationDetailsLive an empty LiveData that never emits.
     */
    private var conversationId: MutableLiveData<Long> = MutableLiveData(-1L)
    val conversationIdLive: MutableLiveData<Long> get() = conversationId

    /**
     * Re-subscribes to the repository each time conversationId changes, dropping the previous
     * conversation's source.
     */
    val conversationDetailsLive: LiveData<ConversationDetails> = conversationId.switchMap {
        conversationDetailsForId(it)
    }

    /**
     * When details have no conversation, conversationMessages returns null and an empty
     * MutableLiveData stands in, so the observer simply receives nothing.
     */
    val messagesLive: LiveData<List<MessageDetails>> =
        conversationDetailsLive.switchMap {
            conversationMessages(it) ?: MutableLiveData()
        }
    /**
     * Local list of messages created on this screen by addPendingMessage; it is not fed from the
     * repository and is independent of messagesLive.
     */
    val mutableMessages: MutableLiveData<List<MessageDetails>> = MutableLiveData<List<MessageDetails>>()
    val messages: LiveData<List<MessageDetails>> get() = mutableMessages
    /**
     * Each of these switchMaps reacts to the same conversationDetailsLive, so a new conversation
     * id refreshes group, membership and participants together.
     */
    val groupLive: LiveData<Group> = conversationDetailsLive.switchMap {
        groupInfoLive(it)
    }
    /**
     * True only while the current user is a participant of the conversation's group; false when
     * the details carry no group.
     */
    val isGroupLive: LiveData<Boolean> = conversationDetailsLive.switchMap {
        groupSendableLive(it)
    }
    /**
     * targetId and senderId feed address building in displayLastActivity, checkConversation and
     * isDomainReachable; an empty senderId makes isDomainReachable return false.
     */
    private var targetId: String = ""
    private var senderId: String = ""
    private var isGroup: Boolean = true
    /**
     * Null unless the "broadcastGroups" argument was supplied; every broadcast send iterates this
     * list.
     */
    private var broadcastList: ArrayList<String>? = null

    /**
     * The cast assumes the stored value is an ArrayList of strings; getStringArrayList returns
     * null for a key holding another type, which the cast does not accept.
     */
    init {
        if (arguments != null && arguments.containsKey("broadcastGroups")) {
            broadcastList = arguments.getStringArrayList("broadcastGroups") as ArrayList<String>
            isGroup = true
        }
    }

    private val xmppMessageUtils: XmppMessageUtils = XmppMessageUtils.getInstance(context)
    /**
     * isAvailable is what isFirstLoad reports; shouldCheckConversation gates checkConversation.
     */
    private var isAvailable = true
    private var shouldCheckConversation = false
    /**
     * Captured once at construction; refreshXmppConnection must be called to pick up a new
     * connection after a reconnect.
     */
    private var xmppConnection: XMPPConnection? = Messaging.getConnection(context)

    // sequence number of the next pending message
    private var messageSequence: Long = 0
    /**
     * Position whose delivery statuses are currently shown, or -1 when none; postMessageStatusList
     * drops results for any other position.
     */
    private var selectedPosition = -1
    /**
     * Delivery statuses for the selected message, posted from background callbacks via postValue.
     */
    private val messageStatuses = MutableLiveData<List<MessageStatusDB.Companion.MsgStatus>>()
    /**
     * Holds the retry loop started by displayLastActivity so it can be cancelled after it finishes
     * or on a connection error.
     */
    private var lastActivityJob: Deferred<Unit>? = null

    val messageStatusesLive: LiveData<List<MessageStatusDB.Companion.MsgStatus>> =
        messageStatuses

    /**
     * Written only through postValue because formatLastActivity results come from a coroutine
     * loop.
     */
    private val lastSeenText: MutableLiveData<String> = MutableLiveData<String>()

    val lastSeenLive: LiveData<String> = lastSeenText

    /**
     * When null, getDisplayMessage falls back to the conversation's own displayMessage.
     */
    private var selectedMessage: MessageDetails? = null

    /**
     * Wrapped in Event so each error is consumed once by the observer instead of being replayed on
     * rotation.
     */
    private val errorMessage = MutableLiveData<Event<String>>()
    val errorMessageLive: LiveData<Event<String>> get() = errorMessage

    /**
     * Participants of the conversation's group, or a never-emitting LiveData when there is no
     * group.
     */
    val participants: LiveData<List<ParticipantUser>> = conversationDetailsLive.switchMap {
        participantsForGroup(it)
    }

    /**
     * Starts as "", which makes filterParticipants return all participants other than the current
     * user.
     */
    private val searchKeyword: MutableLiveData<String> = MutableLiveData("")
    val searchKeywordLive: LiveData<String> get() = searchKeyword

    /**
     * Nested switchMap: a new participant list or a new keyword both re-run filterParticipants.
     */
    val filteredParticipants: LiveData<List<ParticipantUser>> =
        participants.switchMap {
            searchKeywordLive.switchMap {
                filterParticipants(it)
            }
        }

    /**
     * Null details give a LiveData that never emits, so observers keep their previous state rather
     * than seeing false.
     */
    private fun groupSendableLive(details: ConversationDetails?): LiveData<Boolean> {
        if (details == null) {
            return MutableLiveData()
        }
        return if (details.group != null) {
            mRepository.observeIsParticipant(
                details.group!!.uid,
                Messaging.getCurrentUser(context).uid
            )
        } else {
            MutableLiveData(false)
        }
    }

    /**
     * Non-null ids other than -1 are observed from the repository; the -1 sentinel yields an empty
     * LiveData.
     */
    private fun conversationDetailsForId(id: Long?): LiveData<ConversationDetails> {
        if (id == null || id != -1L) {
            @Suppress("UNCHECKED_CAST")
            return mRepository.observeConversation(id!!) as LiveData<ConversationDetails>
        }
        return MutableLiveData()
    }

    /**
     * Observes the group by uid and server name; conversations without a group yield an empty
     * LiveData.
     */
    private fun groupInfoLive(details: ConversationDetails?): LiveData<Group> {
        if (details == null) {
            return MutableLiveData()
        }
        return if (details.group != null) {
            @Suppress("UNCHECKED_CAST")
            (mRepository.observeGroup(details.group!!.uid, details.group!!.serverName) as LiveData<Group>)
        } else {
            MutableLiveData()
        }
    }

    /**
     * Null details give an empty LiveData, but details without a conversation give null, which
     * messagesLive replaces with an empty LiveData.
     */
    private fun conversationMessages(details: ConversationDetails?): LiveData<List<MessageDetails>>? {
        if (details == null) {
            return MutableLiveData()
        }
        return if (details.conversation != null) {
            mRepository.observeMessages(details.conversation!!.uid)
        } else null
    }

    /**
     * A detail without a group yields a LiveData that never emits.
     */
    private fun participantsForGroup(details: ConversationDetails?): LiveData<List<ParticipantUser>> {
        if (details == null) {
            return MutableLiveData()
        }
        // Elvis returns cover both a missing group and a repository that returns no observable.
        val group = details.group ?: return MutableLiveData()
        return mRepository.observeParticipants(group.uid) ?: MutableLiveData()
    }

    /**
     * An empty keyword returns every participant except the current user. Otherwise it does a
     * case-insensitive substring match using Locale.ROOT, so "ann" matches "Joanne" on any device
     * locale. It reads participants at call time and re-runs when the keyword or participants change.
     */
    private fun filterParticipants(s: String): LiveData<List<ParticipantUser>> {
        val list: MutableList<ParticipantUser> = ArrayList()
        if (s.isEmpty()) {
            participants.value?.forEach {
                if (Messaging.getCurrentUser(context).id != it.user.id) {
                    list.add(it)
                }
            }
        } else {
            participants.value?.forEach {
                if (it.user.getDisplayName(context).lowercase(Locale.ROOT)
                        .contains(s.lowercase(Locale.ROOT)) && Messaging.getCurrentUser(context).id != it.user.id
                ) {
                    list.add(it)
                }
            }
        }
        return MutableLiveData(list)
    }

    /**
     * Validates the path, size and extension, optionally copies the file into a typed app
     * directory with a non-colliding name, classifies it and hands it to sendFileMessages; invalid
     * or null paths do nothing.
     */
    fun sendFile(
        file: String?,
        copyToAppDirectory: Boolean,
        replyMessageId: String = "",
        caption: String = ""
    ) {
        if (file != null && ImageFileDirectory.isValidPath(file)) {
            val selectedFile = File(file)
            // The limit in megabytes comes from the configured maximum only when a configuration
            // exists and custom sizes are enabled; otherwise it is 20.
            val allowedFileSize =
                if (Messaging.getInstance().getConfiguration() != null && Messaging.getInstance().isCustomFileSizeEnabled(context)) Messaging.getInstance().getMaxUploadSize(
                    context
                ) else 20
            // Integer division truncates, so with a limit of 20 a 20.9 MB file computes 20 and
            // passes while a 21 MB file computes 21 and is rejected with a toast.
            if ((selectedFile.length() / 1024L / 1024L) > allowedFileSize) {
                val message = context.getString(R.string.file_too_large)
                Toast.makeText(context, String.format(message, allowedFileSize), Toast.LENGTH_LONG)
                    .show()
            } else if (selectedFile.name.endsWith(".com") || selectedFile.name.endsWith(".exe")
                ||
                selectedFile.name.endsWith(".bat") || selectedFile.name.endsWith(".cmd")
            ) {
                // Names ending in .com, .exe, .bat or .cmd are refused before any copy or upload
                // happens.
                Toast.makeText(context, "Unsupported file type", Toast.LENGTH_LONG).show()
            } else { //send file
                // The MIME type picks video, image or audio directories in that order; anything
                // else, including an unknown type, goes to the outgoing directory.
                val fileToSend = if (copyToAppDirectory) {
                    // copy the file into the directory matching its type
                    val targetDir = when {
                        ImageFileDirectory.getMimeType(selectedFile) != null && ImageFileDirectory.getMimeType(selectedFile)!!
                            .contains("video/") -> ImageFileDirectory.videoDirectory()
                        ImageFileDirectory.getMimeType(selectedFile) != null && ImageFileDirectory.getMimeType(selectedFile)!!
                            .contains("image/") -> ImageFileDirectory.imageDirectory()
                        ImageFileDirectory.getMimeType(selectedFile) != null && ImageFileDirectory.getMimeType(selectedFile)!!
                            .contains("audio/") -> ImageFileDirectory.audioDirectory()
                        else -> ImageFileDirectory.outgoingDirectory()
                    }
                    val fileName = selectedFile.name
                    // Collision loop: if photo.jpg exists it tries photo_01.jpg, then
                    // photo_02.jpg; only the text before the first dot and after the last dot are
                    // kept, so a.b.jpg becomes a_01.jpg.
                    var newFile = File(targetDir, fileName)
                    var i = 0
                    while (newFile.exists()) {
                        val nameParts = fileName.split(".")
                        i++
                        newFile = File(targetDir, nameParts[0] + "_" + zeroPad(i) + "." + nameParts[nameParts.size - 1])
                    }
                    // The copy becomes the file actually sent, so the original stays untouched
                    // when copyToAppDirectory is true.
                    ImageFileDirectory.copyFile(selectedFile, newFile)
                    newFile
                } else {
                    selectedFile
                }
                // files in the voice clip directory are sent as voice messages
                val attachmentType = when {
                    // Image and video files are also registered with the media scanner; the path
                    // is matched by substring, so these checks depend on directory names
                    // containing "Images", "Videos" or "Voice Clip".
                    fileToSend.absolutePath.contains("Images") -> {
                        ImageFileDirectory.scanFile(context, fileToSend)
                        0
                    }
                    fileToSend.absolutePath.contains("Videos") -> {
                        ImageFileDirectory.scanFile(context, fileToSend)
                        0
                    }
                    // Attachment type 1 is used only for files under a "Voice Clip" path; every
                    // other file is sent with type 0.
                    fileToSend.absolutePath.contains("Voice Clip") -> 1
                    else -> 0
                }
                val mimeType = ImageFileDirectory.getMimeType(fileToSend)
                Logger.debug("Send file type: $mimeType")
                // The MIME type is read from the file actually sent, after any copy, so it
                // reflects the final name.
                sendFileMessages(
                    fileToSend,
                    mimeType,
                    attachmentType,
                    replyMessageId,
                    caption
                )
            }
        }
    }

    /**
     * Sequence value for the next locally added message; addPendingMessage and sendTextMessage
     * each take the current value and increment it.
     */
    fun getMessageSequence(): Long {
        return messageSequence
    }

    fun setMessageSequence(sequence: Long) {
        messageSequence = sequence
    }

    /**
     * Audio, image and video attachments map to their typed directories in that priority;
     * everything else, including a null attachment, falls back to incoming or outgoing by
     * direction.
     */
    fun getAttachmentDirectory(attachment: Attachment?, isIncoming: Boolean): File {
        return if (attachment != null && attachment.isAudio) {
            ImageFileDirectory.audioDirectory()
        } else if (attachment != null && attachment.isImage) {
            ImageFileDirectory.imageDirectory()
        } else if (attachment != null && attachment.isVideo) {
            ImageFileDirectory.videoDirectory()
        } else {
            if (isIncoming) {
                ImageFileDirectory.incomingDirectory()
            } else {
                ImageFileDirectory.outgoingDirectory()
            }
        }
    }

    /**
     * Expects parallel "images" and "captions" string lists in the intent; each image is copied
     * into the image directory with the same _NN collision naming as sendFile, scanned and sent
     * with the caption at the same index.
     */
    fun sendImagesFromIntent(replyMessageId: String, intent: Intent?) {
        if (intent != null) {
            val images = intent.getStringArrayListExtra("images")
            val captions = intent.getStringArrayListExtra("captions")
            // copy images to the images directory
            val dir = ImageFileDirectory.imageDirectory()

            // A null intent or missing image list sends nothing and leaves the media picker
            // selection untouched.
            if (images != null) {
                images.indices.forEach {
                    val file = File(images[it])
                    var newFile = File(dir, file.name)
                    var i = 0
                    // Same renaming scheme as sendFile: IMG.jpg becomes IMG_01.jpg, IMG_02.jpg and
                    // so on until a free name is found.
                    while (newFile.exists()) {
                        val filename = file.name
                        val newFileName = filename.split(".")
                        val ramp = newFileName[0]
                        i++
                        val incrementor = "$ramp" + "_" + zeroPad(i) + "." + newFileName[newFileName.size - 1]
                        newFile = File(dir, incrementor)
                    }
                    ImageFileDirectory.copyFile(file, newFile)
                    ImageFileDirectory.scanFile(context, newFile)
                    val contentType: String? = ImageFileDirectory.getMimeType(newFile)

                    // Without a captions list the images are still copied and scanned but no
                    // message is sent for them.
                    if (captions != null) {
                        sendFileMessages(newFile, contentType, 0, replyMessageId, captions[it])
                    }
                }
                // The picker selection is cleared after the whole batch so a later send does not
                // resend these images.
                MediaPickerManager.clear(context)
            }
        }
    }

    /**
     * Pads single-digit values to two characters, for example 3 gives "03" and 12 gives "12",
     * keeping generated file suffixes aligned up to 99.
     */
    fun zeroPad(number: Int): String {
        return if (number >= 10) {
            number.toString()
        } else {
            "0$number"
        }
    }


    /**
     * Reports the isGroup flag, which the init block sets when broadcast targets are supplied.
     */
    fun isBroadcastMode(): Boolean {
        return isGroup
    }

    /**
     * Reads the last membership value from isGroupLive; before it has emitted, or while
     * unobserved, this is false.
     */
    fun isGroupChat(): Boolean {
        return isGroupLive.value ?: false
    }

    //message count
    fun getMessageCount(): Int {
        // messagesLive only holds a value while observed, so an unobserved list counts as 0
        // messages.
        return if (isMessageListEmpty()) 0 else messagesLive.value!!.size
    }

    /**
     * get last message index
     */
    fun getLastMessageIndex(): Int {
        // Returns -1 for an empty or not yet loaded list, otherwise size minus one.
        return if (isMessageListEmpty()) -1 else messagesLive.value!!.size - 1
    }

    /**
     * Returns null when the list has not loaded; an out-of-range position on a loaded list throws
     * from List.get.
     */
    fun getMessageAt(position: Int): MessageDetails? {
        return messagesLive.value?.get(position)
    }

    /**
     * Audio Wave
     */
    private val audioWaveController by lazy { AudioWave() }

    /**
     * The player is created lazily on first use and shared by all messages in this screen.
     */
    fun getAudioWave(): AudioWave {
        return audioWaveController
    }

    /**
     * Plays the audio attachment at the position from the audio directory; if the message or
     * attachment is missing the path ends in an empty name.
     */
    fun showAudioWave(position: Int, onCompletion: (Int, Boolean) -> Unit) {
        getAudioWave().play(
            position,
            File(
                ImageFileDirectory.audioDirectory().path,
                messagesLive.value?.get(position)?.attachment?.name ?: ""
            ), onCompletion
        )
    }

    fun releaseAudioWave() {
        getAudioWave().release()
    }

    /**
     * Looks up delivery statuses for the message at position; the repository result is posted
     * directly and the callback may post again later, with both routed through
     * postMessageStatusList.
     */
    fun loadMessageStatuses(isG: Boolean, position: Int) {
        viewModelScope.launch {
            // apply runs only when the position resolves to a message, so unloaded lists and
            // missing messages silently do nothing.
            messagesLive.value?.get(position)?.message?.apply {
                postMessageStatusList(
                    mRepository.getMessageStatuses(
                        isG,
                        messageId,
                        state
                    ) { postMessageStatusList(it, position) },
                    position
                )
            }
        }
    }

    /**
     * Guards against stale results: statuses for a position that is no longer selectedPosition, or
     * a null list, are discarded.
     */
    private fun postMessageStatusList(
        list: List<MessageStatusDB.Companion.MsgStatus>?,
        position: Int
    ) {
        if (selectedPosition == position) {
            list?.apply {
                messageStatuses.postValue(this)
            }
        }
    }


    /**
     * get index of message by id
     */
    fun indexOfMessage(msgId: String): Int {
        // Linear scan returning the first index whose messageId matches, or -1 when absent or the
        // list has not loaded.
        messagesLive.value?.forEachIndexed { idx, item ->
            if (item.message.messageId == msgId) {
                return idx
            }
        }
        return -1
    }

    /**
     * Same lookup as indexOfMessage but returns the item itself, or null.
     */
    override fun findMessageById(msgId: String): MessageDetails? {
        return messagesLive.value?.find { item -> item.message.messageId == msgId }
    }

    fun getSenderId(): String {
        return senderId
    }

    /**
     * Query last activity request
     */
    suspend fun displayLastActivity() {
        // getAgain is shared with the async loop below; after await it is false once a reading
        // succeeded.
        var getAgain = false
        // Without a live connection no presence is sent and lastSeenText keeps its previous value.
        if (xmppConnection == null || !xmppConnection!!.isConnected) {
            Logger.debug("Connection is null or not connected. Won't query last activity")
            return
        }
        try {
            // The recipient address is built from targetId and senderId through DomainManager.
            val recipient = DomainManager.buildServerAddress(context, targetId, senderId)
            Logger.debug("jid: $recipient")
            // A subscribe presence is sent to the recipient before last-activity queries start.
            xmppConnection?.sendStanza(Presence(Presence.Type.subscribe).apply {
                to = JidUtils.toJid(recipient)
            })
            // Retry loop with no upper bound: each attempt waits 1.5 s then queries, a failure
            // waits another 1 s and retries, and a missing connection waits 1 s; it ends only
            // after a successful reading or cancellation.
            lastActivityJob = viewModelScope.async {
                // keep asking until the last activity could be read
                do {
                    if (Messaging.getConnection(context) != null) {
                        try {
                            delay(1500L)
                            val lastActivity = xmppMessageUtils.getLastActivity(recipient) as LastActivity
                            lastSeenText.postValue(formatLastActivity(TimeUnit.SECONDS.toMillis(lastActivity.idleTime)))
                            getAgain = false
                        } catch (e: Exception) {
                            delay(1000L)
                            getAgain = true
                        }
                    } else {
                        delay(1000L)
                        getAgain = true
                    }
                } while (getAgain)
            }
            // Suspends the caller until the loop finishes, so displayLastActivity returns only
            // after a last-seen value was posted or the scope was cancelled.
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
     * Turns an idle time in milliseconds into "online", a same-day time or a date.
     */
    private fun formatLastActivity(lastActivityTime: Long): String {
        Logger.debug("Last activity time = %s", TimeUnit.MILLISECONDS.toSeconds(lastActivityTime))
        // Builds today's midnight so the idle time can be compared with the time elapsed since the
        // day began.
        val time = Calendar.getInstance()
        time[Calendar.HOUR_OF_DAY] = 0
        time[Calendar.MINUTE] = 0
        time[Calendar.SECOND] = 0
        val beginOfDay = time.timeInMillis
        val millisSinceStartOfDay = System.currentTimeMillis() - beginOfDay
        // beginMillis is the moment of last activity, now minus the idle time.
        val beginMillis = System.currentTimeMillis() - lastActivityTime
        val readableTime = Calendar.getInstance()
        readableTime.timeInMillis = beginMillis
        // Idle 0 means online; otherwise, at 14:00 an idle time of 3 h is less than the 14 h since
        // midnight and shows the time 11:00, while an idle time of 20 h falls before midnight and
        // shows the date.
        return if (lastActivityTime == 0L) {
            context.getString(R.string.online)
        } else if (lastActivityTime < millisSinceStartOfDay) {
            //Same day
            context.getString(
                R.string.last_seen_at, AppSettings.formatTimeMedium(
                    beginMillis
                )
            )
        } else {
            //Other day
            context.getString(
                R.string.last_seen_at, AppSettings.formatMediumDate(
                    beginMillis
                )
            )
        }
    }

    //message list / adapter manipulate
    fun setSearchKeyword(keyword: String) {
        // Setting the keyword re-runs filterParticipants through the nested switchMap.
        searchKeyword.value = keyword
    }

    /*
    *Serializable message details
    */
    fun openAttachmentDetails(
        activity: Activity,
        position: Int,
        fileProviderPackage: String, color: Int, statusColor: Int
    ) {
        // Passes the whole message and conversation details as Serializable extras; both casts
        // throw if the message list or details have not loaded.
        val intent = Intent(activity, AttachmentActivity::class.java)
        // Position is forwarded too, so the attachment screen knows which item was opened.
        intent.putExtra("extra_messages", messagesLive.value?.get(position) as Serializable)
        intent.putExtra("extra_position", position)
        intent.putExtra("extra_file_provider_package", fileProviderPackage)
        intent.putExtra("extra_status_color", statusColor)
        intent.putExtra("extra_theme_color", color)
        intent.putExtra("extra_conversation_detail", conversationDetailsLive.value as Serializable)
        activity.startActivity(intent)
    }

    /**
     * Builds a chooser intent: attachments share the file stream, locations share a maps link as
     * text, and anything else shares the message body.
     */
    fun shareMessage(activity: Activity, bean: MessageDetails, fileProviderPackage: String) {
        var intent: Intent
        when {
            bean.attachment != null -> { //share a file
                // A size of 0 means the file is not yet on the device, so sharing stops with a
                // toast instead of building a URI.
                if (bean.attachment?.size?.toInt() == 0) {
                    Toast.makeText(
                        activity,
                        R.string.please_dowload_file_first,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // The file location depends on whether the message is incoming, and the URI is
                // produced through the given FileProvider authority.
                val file = bean.attachment!!.getFile(bean.message.isIncoming)
                val fileUri = FileProvider.getUriForFile(
                    activity,
                    fileProviderPackage,
                    file
                )
                val mimeType = ImageFileDirectory.getMimeType(file)
                intent = ShareCompat.IntentBuilder.from(activity).setType(mimeType)
                    .setStream(fileUri).setChooserTitle(activity.getString(R.string.share_file)).createChooserIntent()
            }
            // Coordinates are converted to Double before being inserted into the maps link.
            bean.location != null -> {
                val uri = "http://maps.google.com/maps?daddr=${bean.location?.latitude?.toDouble()},${bean.location?.longitude?.toDouble()}"
                intent = ShareCompat.IntentBuilder.from(activity)
                    .setType("text/plain")
                    .setText(uri)
                    .setChooserTitle(activity.getString(R.string.share_location)).createChooserIntent()
            }
            else -> { // share a message
                intent =
                    ShareCompat.IntentBuilder.from(activity).setType("text/plain")
                        .setText(bean.message.body)
                        .setChooserTitle(activity.getString(R.string.share_message)).createChooserIntent()
            }
        }
        // Starts the chooser only when some activity can handle it; otherwise a toast is shown.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            Toast.makeText(
                activity, activity.getString(R.string.no_compatible_viewer),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * With isSent the given coordinates are shown; otherwise the location screen is opened for a
     * result with request code 2018, which the caller's onActivityResult must match.
     */
    fun openLocationOnMap(activity: Activity, lat: String?, long: String?, isSent: Boolean) {
        val shareLocationIntent = Intent(activity, ShareLocationActivity::class.java)
        if (isSent) {
            shareLocationIntent.putExtra("is_lat_lng", true)
            shareLocationIntent.putExtra("latitude", lat)
            shareLocationIntent.putExtra("longitude", long)
            activity.startActivity(shareLocationIntent)
        } else {
            shareLocationIntent.putExtra("is_lat_lng", false)
            // No coordinates are passed in this branch because the screen is expected to return
            // one.
            activity.startActivityForResult(shareLocationIntent, 2018)
        }
    }

    /**
     * Only messages carrying a location open the map, always in show mode.
     */
    fun openLocation(activity: Activity, position: Int) {
        val msg = getMessageAt(position)
        msg?.location?.let {
            openLocationOnMap(
                activity,
                it.latitude,
                it.longitude, true
            )
        }
    }

    /**
     * Sends one maps link to every broadcast target under a single message id, then appends the
     * same link locally as a pending message carrying the location.
     */
    fun shareLocation(
        context: Context,
        locationExtension: LocationPacketExtension,
        serverName: String,
        replyMessageId: String
    ) {
        viewModelScope.launch {
            // If no unique id can be generated, the whole share is abandoned before anything is
            // sent.
            val messageId = Messaging.getInstance().generateMsgUniqueId(context) ?: return@launch
            val latitude = locationExtension.latitude
            val longitude = locationExtension.longitude
            val body = "http://maps.google.com/maps?daddr=$latitude,$longitude"
            // The current conversation is stored first so the sent message has a conversation to
            // belong to.
            insertNewConversation()
            // send to each broadcast target
            broadcastList?.forEach { target ->
                xmppMessageUtils.sendMessage(
                    target, messageId, senderId, body, true, replyMessageId
                )
            }
            // The Location uses the id sent to targets, while addPendingMessage generates its own
            // id for the local Message.
            addPendingMessage(body, null, Location(messageId, latitude, longitude, ""))
        }
    }

    /**
     * Toggles selection of an outgoing message to show its delivery statuses; calls return early
     * when isGroup is set or the message is incoming.
     */
    fun selectMessage(position: Int, listener: (Int) -> Unit) {
        if (isGroup) {
            return
        }
        if (messagesLive.value?.get(position)?.message?.isIncoming == true) {
            return
        }
        // get count of seen / delivered / read to display to user
        if (selectedPosition == position) {
            // Tapping the selected message again notifies the listener with that position and
            // clears the selection to -1.
            listener.invoke(position)
            selectedPosition = -1
        } else {
            // Selecting a new message first notifies the listener with the old position, which can
            // be -1, so it can redraw, then loads statuses for the new one.
            listener.invoke(selectedPosition)
            selectedPosition = position
            loadMessageStatuses(isGroup, position)
        }
    }

    /**
     * Opens the attachment at position in an external viewer; a missing attachment is only logged.
     */
    fun openAttachment(activity: Activity, position: Int, fileProviderPackage: String) {
        val attachment = messagesLive.value?.get(position)?.attachment
        if (attachment == null) {
            Logger.error("Not attachment to open!")
        } else {
            val fileName = attachment.name
            val file: File
            // When getFileType returns 1 the file is looked up in the video directory; otherwise
            // incoming or outgoing is chosen by direction, with an unknown direction treated as
            // outgoing.
            file = if (ImageFileDirectory.getFileType(fileName) == 1) {
                ImageFileDirectory.videoDirectory()
            } else {
                val parentDir = when (messagesLive.value?.get(position)?.message?.isIncoming) {
                    true -> ImageFileDirectory.incomingDirectory()
                    else -> ImageFileDirectory.outgoingDirectory()
                }
                parentDir
            }
            // A null name produces the directory itself as the path.
            val `in` = File(file, fileName ?: "")

            // Any failure, including a path outside the FileProvider's roots or no matching
            // viewer, ends in the same toast.
            try {
                val myIntent = Intent(Intent.ACTION_VIEW)
                val fileUri = FileProvider.getUriForFile(activity, fileProviderPackage, `in`)
                val mimeType = ImageFileDirectory.getMimeType(`in`)
                myIntent.setDataAndType(fileUri, mimeType)
                myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                myIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                activity.startActivity(myIntent)
            } catch (e: Throwable) {
                Toast.makeText(
                    activity, activity.getString(R.string.no_compatible_viewer),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Resends an existing message with its original id and reply id: text goes straight to every
     * target, attachments are re-uploaded once per target.
     */
    fun resendMessage(bean: MessageDetails) {
        if (bean.isTextMessage) {
            viewModelScope.launch {
                // The text branch passes isGroup as the group flag, while new text sends pass
                // true.
                broadcastList?.forEach { target ->
                    xmppMessageUtils.sendMessage(
                        target,
                        bean.message.messageId,
                        senderId,
                        bean.message.body,
                        isGroup,
                        bean.message.replyMessageId
                    )
                }
            }
        } else { //attachment
            // The file is located with getAttachmentDirectory, so its directory must match where
            // the attachment was originally stored.
            val attachment = bean.attachment
            val file =
                getAttachmentDirectory(
                    attachment,
                    bean.message.isIncoming
                )
            // Resets the stored message's time and state before uploading so the list shows it as
            // sending again.
            updateMessage(bean.message.messageId)
            val fileToUpload = File(file, attachment?.name ?: "")

            // upload file using AsyncTask
            broadcastList?.forEach { target ->
                val fileSendingTask = AttachmentUploadTask(
                    fileToUpload,
                    bean.message.messageId,
                    target,
                    context,
                    isGroup,
                    attachment?.attachmentType ?: 0,
                    attachment != null && attachment.isImage,
                    senderId,
                    bean.message.replyMessageId,
                    bean.message.body
                )
                fileSendingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * Starts a download for the message at position unless its id is already in the in-progress
     * map, which instead emits a one-time error.
     */
    fun downloadAttachment(position: Int, activity: Activity) {
        val bean = getMessageAt(position)
        val downloadingOrUploadingFiles = Messaging.getInstance().attachmentMsgIdsInProgress
        val msgId = bean?.message?.messageId
        if (downloadingOrUploadingFiles.containsKey(msgId)) {
            errorMessage.postValue(Event("The file is not finished uploading/downloading yet"))
        } else {
            // With no message at position the task is null and nothing runs even after permission
            // is granted.
            val fileDownloadingTask = bean?.let { AttachmentDownloadTask(it) }
            // The download starts only after the storage permission check passes.
            PermissionHelper.checkStorage(activity) {
                fileDownloadingTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * For groups this is the group's id, otherwise the conversation user's id; missing data gives
     * "".
     */
    fun getTargetId(): String {
        return if (isGroup) {
            if (groupLive.value != null) {
                groupLive.value?.id ?: ""
            } else ""
        } else {
            conversationDetailsLive.value?.user?.id ?: ""
        }
    }

    /**
     * Mirrors getTargetId but returns display names, with "" when nothing is loaded.
     */
    fun getTargetName(): String {
        return if (isGroup) {
            groupLive.value?.name ?: ""
        } else {
            conversationDetailsLive.value?.user?.getName(context) ?: ""
        }
    }

    /**
     * Deletion runs in viewModelScope and messagesLive updates through the repository's observer.
     */
    fun deleteMessageById(msgId: String) {
        viewModelScope.launch {
            mRepository.deleteMessageById(msgId)
        }
    }

    /**
     * Appends a locally created outgoing message to mutableMessages without touching the
     * repository; it runs on the main thread because it assigns value directly.
     */
    fun addPendingMessage(text: String = "", attachment: Attachment? = null, location: Location? = null) {
        val messageId = Messaging.getInstance().generateMsgUniqueId(context)
        // Post-increment: the message takes the current sequence and the field moves on, so
        // sequences 0, 1, 2 are handed out in call order.
        val sequence = messageSequence++
        val timeStamp = System.currentTimeMillis()
        val senderUid = Messaging.getCurrentUser(context).uid
        val message = Message(
            messageId, sequence, timeStamp, text,
            "", senderUid, false
        )
        // A copy is made so observers receive a new list instance instead of a mutated one.
        var currentMessages: ArrayList<MessageDetails>? = mutableMessages.value?.let { ArrayList(it) }
        val messageDetails =
            MessageDetails(
                message,
                User()
            )
        messageDetails.attachment = attachment
        messageDetails.location = location
        // The first pending message starts a fresh list when mutableMessages has no value yet.
        if (currentMessages == null)
            currentMessages = ArrayList()
        currentMessages.add(messageDetails)
        mutableMessages.value = currentMessages
    }

    /**
     * Loads the stored message, stamps it with the current time and sets state 0 before saving;
     * unknown ids are ignored.
     */
    fun updateMessage(msgId: String) {
        viewModelScope.launch {
            val bean = mRepository.getMessageDetailsById(msgId)
            if (bean != null) {
                bean.message.dateTime = Date(System.currentTimeMillis())
                bean.message.state = 0
                mRepository.updateMessage(bean.message)
            }
        }
    }

    /**
     * Stores the current conversation in the repository; does nothing when no details are loaded.
     */
    fun insertNewConversation() {
        viewModelScope.launch {
            conversationDetailsLive.value?.conversation?.let {
                mRepository.insertConversation(it)
            }
        }
    }

    fun deleteConversation() {
        viewModelScope.launch {
            conversationDetailsLive.value?.conversation?.let { mRepository.insertConversation(it) }
        }
    }

    /**
     * Resetting to -1 empties the derived LiveData chain and also tells the repository no
     * conversation is current.
     */
    fun clearConversationSelection() {
        conversationIdLive.value = -1L
        MessageRepository.getInstance(context).setCurrentConversation(-1L)
    }

    /**
     * Only when shouldCheckConversation is set, a non-empty conversation key leads to
     * insertNewConversation and an empty one to deleteConversation.
     */
    fun checkConversation() {
        if (shouldCheckConversation) {
            val personalConversation = Messaging.getConversationKey(context, targetId, senderId)
            if (personalConversation != "") {
                insertNewConversation()
            } else {
                deleteConversation()
            }
        }
    }

    /**
     * An explicitly selected message wins; otherwise the conversation's own display message is
     * used.
     */
    fun getDisplayMessage(): MessageDetails? {
        if(selectedMessage == null) {
            return conversationDetailsLive.value?.displayMessage
        }
        return selectedMessage
    }

    fun isFirstLoad(): Boolean {
        return isAvailable
    }


    /**
     * True for both a null and an empty list, so callers need not distinguish an unloaded list.
     */
    fun isMessageListEmpty(): Boolean {
        return messagesLive.value.isNullOrEmpty()
    }

    /**
     * False when details are unavailable.
     */
    fun isSmsConversation(): Boolean {
        return conversationDetailsLive.value?.isSms ?: false
    }

    /**
     * Replaces the cached connection used by displayLastActivity.
     */
    fun refreshXmppConnection() {
        xmppConnection = Messaging.getConnection(context)
    }

    /**
     * Requires configured domains, a non-empty senderId and a senderId not on a local domain.
     */
    fun isDomainReachable(): Boolean {
        return DomainManager.hasDomains(context)
                && senderId.isNotEmpty() &&
                !DomainManager.isLocalDomain(context, senderId) && senderId.isNotEmpty()
    }

    /**
     * Opens the given share activity with extras marking a forward and naming the message id to
     * forward.
     */
    fun forwardMessage(
        activity: Activity,
        msgId: String,
        shareActivity: Class<out FrsipShareToActivity>
    ) {
        val sendIntent: Intent = Intent(activity, shareActivity)
        sendIntent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MESSAGE", true)
        sendIntent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", msgId)
        activity.startActivity(sendIntent)
    }

    /**
     * Generates a sequence and Message for the text, then sends it to each broadcast target and
     * appends it locally; each call advances messageSequence twice because addPendingMessage also
     * increments it.
     */
    fun sendTextMessage(text: String, replyMessageId: String, senderUid: Long) {
        viewModelScope.launch {
            val messageId = Messaging.getInstance().generateMsgUniqueId(context)
            val sequence = messageSequence++
            val timeStamp = System.currentTimeMillis()
            Message(
                messageId!!,
                sequence,
                timeStamp,
                text,
                replyMessageId,
                senderUid,
                false
            )
            // Without a broadcast list the text is only shown locally and nothing goes over XMPP.
            if(broadcastList == null) {
                addPendingMessage(text)
                return@launch
            }
            broadcastList?.forEach {
                Logger.debug("broadcastList: $it")
                // Each target gets its own freshly generated message id, unlike shareLocation and
                // sendFileMessages, which share one id across targets.
                xmppMessageUtils.sendMessage(
                    it,
                    Messaging.getInstance().generateMsgUniqueId(context)!!,
                    senderId,
                    text, true, replyMessageId)
            }
            // Runs inside the coroutine, which viewModelScope starts on the main dispatcher, so
            // the direct value assignment in addPendingMessage is allowed.
            addPendingMessage(text)
        }
    }

    /**
     * After an upload finishes, replaces the attachment id of the matching message in memory and
     * saves the updated attachment.
     */
    fun replaceAttachmentId(messageId: String, uploadedFileId: String) {
        messagesLive.value?.forEach { bean ->
            if (bean.message.messageId == messageId) {
                Logger.debug("Existing Id: ${bean.attachment?.id}")
                // Every message with the matching id is updated, not just the first one.
                bean.attachment?.id = uploadedFileId
                bean.attachment?.let {
                    MessageRepository.getInstance(context).updateAttachment(it)
                    Logger.debug("Uploaded Id: ${uploadedFileId}")
                }
            }
        }
    }

    /**
     * Creates the local pending entry for an outgoing file; the attachment gets the message id and
     * an MD5 hex of the file name, and a null MIME type becomes "".
     */
    fun createAttachmentMessage(
        mMsgId: String,
        mFileToUpload: File,
        mimeType: String?,
        mAttachmentType: Int,
        mReplyMessageId: String,
        messageBody: String,
        senderUid: Long
    ) {
        addPendingMessage(
            messageBody,
            Attachment(
                mMsgId, AppSettings.md5Hex(mFileToUpload.name),
                mFileToUpload.length(), mFileToUpload.name, mimeType ?: "", mAttachmentType
            ), null
        )
    }

    /**
     * Creates one local pending message for the file, then starts a separate upload task per
     * broadcast target, all sharing one message id; a null file only shows a toast.
     */
    private fun sendFileMessages(
        mFileToUpload: File?,
        mimeType: String?,
        mAttachmentType: Int,
        mReplyMessageId: String,
        messageBody: String
    ) {
        if (mFileToUpload != null) {
            // The id is generated once before the loop so every target's upload carries the same
            // message id.
            val msgId = Messaging.getInstance().generateMsgUniqueId(context)!!
            createAttachmentMessage(
                msgId, mFileToUpload, mimeType, mAttachmentType, mReplyMessageId, messageBody,
                Messaging.getCurrentUser(context).uid
            )
            // Each upload runs on the AsyncTask thread pool, so uploads to different targets can
            // proceed in parallel.
            broadcastList?.forEach {
                val srcFile = mFileToUpload.path
                val targetId = it
                Logger.debug("msgId: $msgId, srcFile: $srcFile, targetId: $targetId")
                // upload file using AsyncTask
                val fileSendingTask = AttachmentUploadTask(
                    mFileToUpload,
                    msgId,
                    targetId,
                    context,
                    isGroup,
                    mAttachmentType,
                    isImageFile(mFileToUpload),
                    senderId,
                    mReplyMessageId,
                    messageBody
                )
                fileSendingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            Toast.makeText(context, "Failed to get file!!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * && binds tighter than ||, so this is true for an image/ MIME type or for any path containing
     * .png or .jpg anywhere, for example a file named x.jpg.txt.
     */
    fun isImageFile(file: File): Boolean {
        val mimeType: String? = ImageFileDirectory.getMimeType(file.path)
        return mimeType != null && mimeType.startsWith("image/") || file.toString()
            .contains(".png") || file.toString().contains(".jpg")
    }
}
