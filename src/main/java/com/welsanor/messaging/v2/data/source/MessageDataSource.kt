/*
 * Declares the store of users, groups, participants, conversations and messages that the
 * repository and view models read and write. Lookups and writes are suspend functions for
 * coroutines, while the observe and search functions return LiveData for callers to observe.
 * Several insert functions are get-or-insert: they return the stored row that matches and store
 * the given one only when none does, so callers should use the returned row's uid rather than the
 * one they passed in.
 */
package com.welsanor.messaging.v2.data.source

import android.os.Bundle
import androidx.lifecycle.LiveData
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.SystemMessage
import com.welsanor.messaging.v2.data.User
import java.util.Date

/**
 * Where the chat's users, groups, conversations and messages are kept. Implemented by
 * MessageLocalDataSource over the Room database; MessageRepository hands it on.
 */
interface MessageDataSource {

    /** Unread messages sent by the user. */
    suspend fun getUnreadCount(userUid: Long): Int

    suspend fun addNewUserToExistingConversation(userUid: Long, conversationUid: Long)

    suspend fun updateParticipant(participant: Participant)

    /** Page [page] (from 0, 50 messages each) of the conversation, newest first. */
    suspend fun getMessagesPage(conversationUid: Long, page: Long): List<MessageDetails>

    suspend fun syncNativeContactsWithSystemContacts()

    /** Stores the names of the users given (matched by id). */
    suspend fun syncNames(users: List<User>)

    /** Looks up and stores the names of the users stored without one. */
    suspend fun loadNames()

    suspend fun insertBatchMessages(
        messages: List<Message>,
        attachments: List<Attachment>,
        locations: List<Location>,
        conversations: List<SystemMessage>,
        participants: List<MessageDetails>,
        parsedMessagesReceipts: List<Bundle>
    ): Boolean

    suspend fun insertMessage(message: Message)

    suspend fun updateMessage(message: Message)

    suspend fun updateMessageList(messages: List<Message>)

    /** Unread messages of the conversation dated up to [from] (milliseconds). */
    suspend fun getUnreadMessages(conversation: Conversation, from: String): List<Message>

    suspend fun readMessages(conversation: Conversation, from: String)

    suspend fun readMessages()

    suspend fun getMessage(messageId: String): Message?

    suspend fun getLastOneToOneMessage(): Message?

    suspend fun getLastGroupMessage(): Message?

    suspend fun getSentAndDeliveredMessages(conversation: Conversation, date: Long): List<Message>

    /**
     * Here the date is a Date, while getSentAndDeliveredMessages takes milliseconds as a Long and
     * the unread functions take them as text.
     */
    suspend fun getMessageCountSince(conversationUid: Long, date: Date): Long

    suspend fun getTotalMessagesCount(): Int

    /**
     * Groups are looked up by the pair of id and server name, so the same id on two servers gives
     * two different groups.
     */
    suspend fun getGroup(groupId: String, serverName: String): Group?

    /** The stored group with the id and server name, stored first when there is none. */
    suspend fun insertGroup(group: Group): Group

    suspend fun updateGroup(group: Group)

    fun observeGroup(groupUid: Long, serverName: String): LiveData<Group?>

    /**
     * Despite the observe prefix, this is a one-shot suspend lookup, not LiveData.
     */
    suspend fun observeGroupsByUserUid(userUid: Long): List<Group>

    suspend fun getGroupsUidByUserUid(uid: Long): List<Long>

    suspend fun markAsExternalPartyGroupChat(groupUid: Long)

    suspend fun isGroupExists(groupId: String, serverName: String): Boolean

    suspend fun getAllGroups(): List<Group>

    /**
     * Users are also looked up by id and server name; the overload taking a uid reads by the local
     * key.
     */
    suspend fun getUser(userId: String, serverName: String): User?

    suspend fun getUser(uid: Long): User?

    suspend fun getUsersWithoutNames(): List<User>

    suspend fun updateUser(user: User)

    /**
     * The stored user with the id and server name, stored first when there is none; null when the
     * id is a group's.
     */
    suspend fun insertUser(user: User): User?

    suspend fun deleteParticipant(participant: Participant)

    suspend fun deleteParticipant(groupUid: Long, userUid: Long)

    suspend fun getParticipantsByGroup(groupUid: Long): List<ParticipantUser>

    suspend fun deleteParticipantByGroup(groupUid: Long)

    suspend fun insertParticipant(participant: Participant): Participant

    suspend fun isParticipantExists(groupUid: Long, userUid: Long): Boolean

    suspend fun insertBatchGroup(groups: List<Group>)

    suspend fun insertUsers(users: List<User>): List<User>

    suspend fun insertParticipants(participants: List<Participant>): List<Participant>

    suspend fun insertBatchUsers(users: List<User>)

    suspend fun getMessageDetailsById(msgId: String): MessageDetails?

    suspend fun insertAttachment(attachment: Attachment)

    /** Messages that carry an attachment. */
    suspend fun getAllAttachments(): List<MessageDetails>

    suspend fun updateAttachment(attachment: Attachment)

    suspend fun insertLocation(location: Location)

    suspend fun insertSystemMessage(message: SystemMessage)

    suspend fun isMessageExists(messageId: String): Boolean

    suspend fun isSystemMessageExists(messageId: String): Boolean

    /** The stored conversation with the same target, stored first when there is none. */
    suspend fun insertConversation(conversation: Conversation): Conversation?

    suspend fun archiveConversation(conversation: Conversation)

    /**
     * The overload taking a Message un-archives the thread that message belongs to, so new traffic
     * brings an archived thread back; this one takes the conversation itself and returns an Int.
     */
    suspend fun unArchiveConversation(conversation: Conversation): Int

    /** Un-archives the conversation of a new message. */
    suspend fun unArchiveConversation(message: Message)

    /** Archives the conversation with the user or group of the address. */
    suspend fun archiveConversationId(targetUserUid: String)

    /**
     * MessageRepository passes the same address string to this and to archiveConversationId.
     */
    suspend fun unArchiveConversationId(targetUserUid: String)

    /**
     * The row stays and only carries the deleted flag (see Conversation), and shownConversations
     * drops such rows from the chat list.
     */
    suspend fun softDeleteConversation(conversation: Conversation)

    /**
     * MessageRepository.getConversation passes a default Group() or User() in place of a missing
     * one, and falls back to its own unstored conversation when this returns null.
     */
    suspend fun getOrInsertConversation(group: Group, user: User): Conversation?

    suspend fun getConversation(group: Group, user: User): Conversation?

    suspend fun insertBatchConversations(conversations: List<Conversation>)

    /**
     * The list itself may be null, so callers must handle null as well as empty.
     */
    suspend fun getAllConversationDetails(): List<ConversationDetails>?

    suspend fun getMessageStatuses(
        isMuc: Boolean,
        messageId: String,
        limit: Int,
        listener: (List<MessageStatusDB.Companion.MsgStatus>) -> Unit
    ): List<MessageStatusDB.Companion.MsgStatus>?

    suspend fun deleteMessageById(msgId: String)

    /** Whether the local user takes part in the group. */
    suspend fun isMemberOfGroup(groupUid: Long): Boolean

    /** One-to-one conversations whose user's name holds every word of [keyword]. */
    fun searchConversations(keyword: String): LiveData<List<ConversationDetails>>

    /** Group conversations whose group name holds [keyword]. */
    fun searchGroups(keyword: String): LiveData<List<ConversationDetails>>

    /** One entry per message whose text holds [keyword], newest first. */
    fun searchMessages(keyword: String): LiveData<List<ConversationDetails>>

    /** Like [searchMessages], within the conversation [limit]. */
    fun searchMessagesWithLimit(keyword: String, limit: Long): LiveData<List<ConversationDetails>>

    fun observeConversation(uid: Long): LiveData<ConversationDetails?>

    fun observeIsParticipant(groupUid: Long, userUid: Long): LiveData<Boolean>

    /**
     * This is the source of ConversationListViewModel, and it may emit null, which that view model
     * turns into an empty list.
     */
    fun observeConversations(): LiveData<List<ConversationDetails>?>

    /**
     * The value may be null, so readers need their own default.
     */
    fun observeUnreadCount(): LiveData<Int?>

    fun observeMessages(conversation: Long): LiveData<List<MessageDetails>>

    /** The newest [limit] pages of 50 messages of the conversation. */
    fun observeMessagesWithLimit(conversation: Long, limit: Long): LiveData<List<MessageDetails>>

    /**
     * The LiveData itself may be null, not just its value, so callers must check it before
     * observing.
     */
    fun observeParticipants(groupUid: Long): LiveData<List<ParticipantUser>>?

    suspend fun getConversationByUser(userUid: Long): ConversationDetails?

    suspend fun getConversationByGroup(groupUid: Long): ConversationDetails?

    suspend fun getLastGroupMessageByServer(serverName: String): Message?

    suspend fun ensureReady()

    /** Deletes everything stored. */
    suspend fun nuke()
}
