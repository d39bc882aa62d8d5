/*
 * Backs the group info screen by turning one ConversationDetails from the arguments Bundle into
 * repository-backed LiveData streams, and by running member actions on the group. The conversation
 * LiveData is the root. Participants, the group and the messages are each switched from it, and
 * the attachment count and last attachment index are switched from the messages. Getters expose
 * these streams or read their current values synchronously, so value reads return null until a
 * stream has emitted. Promote and kick first call the HTTP messaging API through the shared
 * request queue. Only on a success response do they send XMPP stanzas and update the local
 * repository on the IO dispatcher.
 */
package com.welsanor.messaging.v2.group.info

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.extensions.CommandExtension
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.source.MessageDataSource
import com.welsanor.messaging.v2.data.source.MessageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import unnamed.AvatarLoader
import unnamed.GroupMembership
import unnamed.JidUtils
import unnamed.Logger
import unnamed.CrossSitePacketExtension
import unnamed.KickPacketExtension
import unnamed.KickedPacketExtension

/**
 * mRepository supplies the observed data and persists participant changes. A null arguments Bundle
 * leaves the conversation as an empty MutableLiveData.
 */
class GroupInfoViewModel(
    private val mRepository: MessageDataSource,
    private val context: Application,
    private val arguments: Bundle?
) : ViewModel() {

    /**
     * Root stream that every switchMap below derives from. It is lateinit because either
     * setConversation or the init fallback assigns it.
     */
    private lateinit var conversation: LiveData<ConversationDetails>

    /**
     * This block must stay above the property initializers that read conversation. Kotlin runs
     * initializers and init blocks in declaration order, and reading the lateinit earlier would
     * throw UninitializedPropertyAccessException.
     */
    init {
        // Reads the serialized ConversationDetails stored under the key conversation_detail.
        if (arguments != null
            && arguments.getSerializable("conversation_detail") != null
        ) {
            // The repository observation keyed by the conversation uid, not the passed object,
            // becomes the source the screen follows.
            setConversation(arguments.getSerializable("conversation_detail") as ConversationDetails)
        }
        // setConversation leaves the property unset when the details carry no conversation. This
        // fallback keeps the switchMaps below from touching an uninitialized lateinit.
        if (!this::conversation.isInitialized) {
            conversation = MutableLiveData()
        }
    }

    /**
     * The same LiveData object as conversation, captured at construction.
     */
    private val conversationDetails = conversation

    /**
     * Each switchMap subscribes to a new repository source whenever the conversation emits. The
     * loaders return null when an id is missing, which leaves the derived stream with no source.
     */
    private val participants = Transformations.switchMap(conversation) { details ->
        loadParticipants(details)
    }
    private val visibleParticipants = participants
    private val groupByServer = Transformations.switchMap(conversation) { details ->
        loadGroupByServer(details)
    }
    private val group = groupByServer
    private val messages = Transformations.switchMap(conversation) { details ->
        loadMessages(details)
    }
    /**
     * Both attachment streams recompute from the whole message list on every messages emission.
     */
    private val attachmentCount = Transformations.switchMap(messages) { list ->
        countAttachments(list)
    }
    private val lastAttachmentIndex = Transformations.switchMap(messages) { list ->
        findLastAttachmentIndex(list)
    }

    private fun loadParticipants(details: ConversationDetails?): LiveData<List<ParticipantUser>>? {
        // Null when the details have no group or the group has no uid.
        return details?.group?.uid?.let { groupId ->
            mRepository.observeParticipants(groupId)
        }
    }

    private fun loadGroupByServer(details: ConversationDetails?): LiveData<Group>? {
        // Yields null when the details have no group. When the group has no server name, an empty
        // server name is passed to the repository.
        return details?.group?.let { group ->
            @Suppress("UNCHECKED_CAST")
            (mRepository.observeGroup(group.uid, details.group?.serverName ?: "") as LiveData<Group>)
        }
    }

    private fun loadMessages(details: ConversationDetails?): LiveData<List<MessageDetails>>? {
        return details?.conversation?.uid?.let { conversationId ->
            mRepository.observeMessages(conversationId)
        }
    }

    /**
     * Scans every message and overwrites the index on each match, so the result is the position of
     * the last non-audio attachment, or -1 if there is none. For example, [text, image, audio,
     * file] gives 3.
     */
    private fun findLastAttachmentIndex(list: List<MessageDetails>): LiveData<Int> {
        val index = MutableLiveData<Int>()
        index.value = -1

        list.forEachIndexed { i, messageDetails ->
            if (messageDetails.attachment != null && messageDetails.attachment?.isAudio == false) {
                index.value = i
            }
        }

        return index
    }

    /**
     * Counts messages whose attachment is present and not audio. For [text, image, audio, file]
     * the count is 2.
     */
    private fun countAttachments(list: List<MessageDetails>): LiveData<Int> {
        val count = MutableLiveData<Int>()
        count.value = list.count { messageDetails ->
            messageDetails.attachment != null && messageDetails.attachment?.isAudio == false
        }

        return count
    }

    /**
     * Returns the [ConversationDetails] object for the selected conversation.
     */
    fun getConversationDetails(): ConversationDetails? {
        // Null until the repository has emitted the conversation.
        return conversationDetails.value
    }

    fun getConversationLiveData(): LiveData<ConversationDetails> {
        return conversation
    }

    fun getGroupLiveData(): LiveData<Group> {
        return group
    }

    fun getLastAttachmentIndexLiveData(): LiveData<Int> {
        return lastAttachmentIndex
    }

    fun getMessagesLiveData(): LiveData<List<MessageDetails>> {
        return messages
    }

    /**
     * Returns a non-null [LiveData] object of the list of chat room [Participant]s.
     */
    fun getParticipantsLiveData(): LiveData<List<ParticipantUser>> {
        return visibleParticipants
    }

    fun getAttachmentCountLiveData(): LiveData<Int> {
        return attachmentCount
    }

    fun getMultiUserChat(): MultiUserChat? {
        // Returns null when there is no XMPP connection. Otherwise the room JID is built from the
        // loaded group's id with its domain.
        XmppConnectionUtils.getInstance(context).getConnection()?.let { connection ->
            val multiUserChatManager = MultiUserChatManager.getInstanceFor(connection)
            return multiUserChatManager.getMultiUserChat(JidUtils.toEntityBareJid(group.value?.getIdWithDomain(context) ?: ""))
        }
        return null
    }

    /**
     * Returns the chat room [Participant] located at the given position.
     */
    fun getParticipantAt(i: Int): ParticipantUser? {
        // Null when participants have not loaded. An out-of-range position throws
        // IndexOutOfBoundsException from List.get.
        return visibleParticipants.value?.get(i)
    }

    fun getParticipantsList(): List<ParticipantUser> {
        // Throws NullPointerException if the participant stream has not emitted yet.
        return visibleParticipants.value!!
    }

    fun setConversation(conversation: ConversationDetails) {
            // Assigns only while the property is still unset, and only when the details include a
            // conversation.
            if (!this::conversation.isInitialized) {
                @Suppress("UNCHECKED_CAST")
                conversation.conversation?.let { this.conversation = mRepository.observeConversation(it.uid) as LiveData<ConversationDetails> }
            }
        }

    fun hasGroupMessages(): Boolean {
        // Passes -1L when no group has loaded.
        return MessageRepository.getInstance(context).isMemberOfGroup(group.value?.uid ?: -1L)
    }

    fun loadAvatar(ivAvatar: ImageView) {
        val group = conversation.value?.group
        // Uses an empty id when no group is present, with messaging_icon_04 as the placeholder
        // drawable.
        val groupId = group?.id ?: ""
        AvatarLoader.load(context, ivAvatar, groupId, R.drawable.messaging_icon_04, true)
    }

    fun isCurrentUserAdmin(): Boolean {
        // Returns the admin flag of the first participant who is the signed-in user. It returns
        // false when the list has not loaded or that user is absent.
        visibleParticipants.value?.forEach {
            if (it.user.isSelf(context)) {
                return it.participant.isAdmin
            }
        }
        return false
    }

    fun makeUserAdmin(position: Int) {
        val data = HashMap<String, String>()
        val userPosition = position

        // The participant is captured now, so the success callback acts on this user even if the
        // list changes while the request is in flight.
        val clickedUser = visibleParticipants.value?.get(userPosition)
        data["unique_id"] = group.value?.id ?: ""
        data["username"] = clickedUser?.user?.id ?: ""

        val messagingRequest = MessagingRequest(
            Messaging.getInstance().getRequestQueue(),
            MessagingRequest.MessagingAction.GroupMemberToAdmin,
            null,
            data,
            object : MessagingRequest.ResponseListener(
                MessagingRequest.MessagingAction.GroupMemberToAdmin
            ) {
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    // Stanzas and repository writes happen only after the server confirms.
                    // JSONObject.getBoolean throws JSONException if the success key is absent.
                    if (response.getBoolean("success")) {
                        viewModelScope.launch(Dispatchers.IO) {
                            val app = context
                            if (conversation.value != null) {
                                // Notify users of admin change
                                val localGroupId = group.value?.getIdWithDomain(app) ?: ""

                                // A groupchat message carrying the UPDATE_GROUP command goes to
                                // the room, addressed by the group id with its domain.
                                var msgStanza: Stanza = Message(
                                    JidUtils.toJid(localGroupId),
                                    Message.Type.groupchat
                                )

                                val domainsExtension = CommandExtension(
                                    CommandExtension.CommandType.UPDATE_GROUP,
                                    null
                                )
                                msgStanza.addExtension(domainsExtension)

                                XmppConnectionUtils.getInstance(app).sendStanza(
                                    msgStanza,
                                    getMultiUserChat()
                                )

                                // Sets the captured participant's admin flag in memory, then
                                // persists that same object.
                                clickedUser?.participant?.apply {
                                    isAdmin = true
                                }
                                clickedUser?.participant?.let {
                                    mRepository.updateParticipant(it)
                                }

                            } else {
                                Logger.log("ChatRoom does not have MUC")
                            }

                        }
                    }
                }
            },
            MakeAdminErrorHandler(
                MessagingRequest.MessagingAction.GroupMemberToAdmin,
                context
            )
        )
        Messaging.getInstance().getRequestQueue().add(messagingRequest)
    }

    fun kickUser(position: Int) {
        val data = HashMap<String, String>()
        val userPosition = position

        val clickedUser = visibleParticipants.value?.get(userPosition)
        data["unique_id"] = group.value?.id ?: ""

        val clickedAddress = clickedUser?.user?.let {
            // Cross-site users are addressed as id@serverName, so id u1 on server s2 gives u1@s2.
            // Local users are addressed by bare id.
            if (it.isCrosssite(context)) "${it.id}@${it.serverName}" else it.id
        } ?: clickedUser?.user?.id ?: ""

        data["username"] = clickedAddress

        Messaging.getInstance().getRequestQueue().add(
            MessagingRequest(
                Messaging.getInstance().getRequestQueue(),
                MessagingRequest.MessagingAction.GroupMemberRemove,
                null,
                data,
                object : MessagingRequest.ResponseListener(
                    MessagingRequest.MessagingAction.GroupMemberRemove
                ) {
                    override fun onResponse(response: JSONObject) {
                        super.onResponse(response)
                        if (response.getBoolean("success")) {
                            viewModelScope.launch(Dispatchers.IO) {
                                if (conversation.value == null) {
                                    return@launch
                                }
                                val app = context
                                val domainManager = DomainManager.Companion
                                // The direct address of the removed user, used for the second
                                // stanza below.
                                val address = domainManager.buildServerAddress(
                                    app,
                                    clickedUser?.user?.id ?: "",
                                    clickedUser?.user?.serverName ?: ""
                                )

                                val localGroupId = group.value?.getIdWithDomain(app) ?: ""


                                var msgStanza: Stanza = Message(
                                    JidUtils.toJid(localGroupId),
                                    Message.Type.groupchat
                                )

                                // The kick extension carries the user's server name only when
                                // domains are configured. Otherwise the server part is empty.
                                val domainsExtension = if (domainManager.hasDomains(app)) {
                                    KickPacketExtension(
                                        clickedUser?.user?.id ?: "",
                                        clickedUser?.user?.serverName ?: ""
                                    )
                                } else {
                                    KickPacketExtension(clickedUser?.user?.id ?: "", "")
                                }

                                msgStanza.addExtension(domainsExtension)
                                // Each of the two stanzas gets its own generated id.
                                msgStanza.stanzaId = Messaging.getInstance().generateStanzaId(app)
                                XmppConnectionUtils.getInstance(app).sendStanza(
                                    msgStanza,
                                    getMultiUserChat()
                                )

                                // remove user locally
                                clickedUser?.participant?.let {
                                    // The local participant row is deleted only after the room
                                    // notice has been handed to sendStanza.
                                    mRepository.deleteParticipant(it)
                                }

                                // Notify the removed user as well
                                msgStanza = Message(
                                    JidUtils.toJid(address),
                                    Message.Type.normal
                                )

                                // Tells the removed user which group dropped them, including the
                                // group's server under the same domains rule.
                                val forwardMessageExtension = if (domainManager.hasDomains(app)) {
                                    KickedPacketExtension(
                                        group.value?.id ?: "",
                                        group.value?.serverName ?: ""
                                    )
                                } else {
                                    KickedPacketExtension(group.value?.id ?: "", "")
                                }
                                msgStanza.addExtension(forwardMessageExtension)


                                // attach the local server name, if there is one
                                val selfServerName = domainManager.getLocalServerName(app)
                                if (selfServerName.isNotEmpty()) {
                                    msgStanza.addExtension(CrossSitePacketExtension(selfServerName))
                                }

                                msgStanza.stanzaId = Messaging.getInstance().generateStanzaId(app)
                                // Sent as a direct normal message, so no MultiUserChat is passed.
                                XmppConnectionUtils.getInstance(app).sendStanza(
                                    msgStanza,
                                    null
                                )
                            }
                        }
                    }
                },
                KickUserErrorHandler(
                    MessagingRequest.MessagingAction.GroupMemberRemove,
                    context
                )
            )
        )
    }

    fun deleteGroup(callback: () -> Unit) {
        // Group id and server are read before the conversation is soft-deleted, then handed to
        // Messaging.onGroupDeleted.
        val groupServer = group.value?.serverName
        val groupId = group.value?.id
        deleteConversationInDatabase()
        Messaging.onGroupDeleted(context, groupId, groupServer)
        callback()
    }

    fun deleteConversationInDatabase() {
        // The soft delete runs in viewModelScope and is skipped when no conversation has loaded.
        viewModelScope.launch {
            conversation.value?.conversation?.let {
                mRepository.softDeleteConversation(it)
            }
        }
    }

    /** The signed-in user leaves the group (the screen hears the end as a broadcast). */
    fun leaveGroup(activity: Activity) {
        GroupMembership.leave(activity, group.value?.id ?: "", group.value?.serverName ?: "")
    }

    fun openGroupChat(activity: Activity) {
        // Passes the current group, which is null before the group stream has emitted.
        Messaging.getInstance().openGroupChat(
            activity,
            groupByServer.value
        )
    }

}
