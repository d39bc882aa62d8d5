/*
 * Wraps MessageLocalDataSource for one signed-in profile and is shared through getInstance, which
 * builds a new one over that profile's database whenever the profile changes. Blocking wrappers
 * run the suspend calls through runBlocking, so callers outside coroutines get a direct answer;
 * suspend wrappers pass straight through. saveMessages and the directory and contact syncs write
 * on a private IO scope and return at once. currentConversationUid, set for the chat screen, is
 * read by saveMessages, so incoming messages of the thread on screen are saved already read.
 */
package com.welsanor.messaging.v2.data.source

import android.content.Context
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.content.Intent
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.SystemMessage
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.local.MessageDatabase
import com.welsanor.messaging.v2.data.source.local.MessageLocalDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import unnamed.Logger

/**
 * The chat's store as the app uses it: blocking calls for the XMPP and download threads, suspend
 * calls for coroutines, all over the [dataSource] of the signed-in profile.
 */
class MessageRepository private constructor(
    private val context: Context,
    val dataSource: MessageLocalDataSource
) {

    /** Writes that nobody waits for (messages received in a batch, directory names). */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Every runBlocking wrapper holds the calling thread until the database answers, so calling
     * one on the main thread blocks it for the whole query.
     */
    fun hasMessage(messageId: String): Boolean = runBlocking { dataSource.isMessageExists(messageId) }

    /** Whether a system message (such as an archive notice) is stored for the message id. */
    fun messageExists(messageId: String): Boolean = runBlocking { dataSource.isSystemMessageExists(messageId) }

    fun getGroup(groupId: String, serverName: String): Group? = runBlocking { dataSource.getGroup(groupId, serverName) }

    fun groupExists(groupId: String, serverName: String): Boolean = runBlocking { dataSource.isGroupExists(groupId, serverName) }

    fun getParticipants(groupUid: Long): List<ParticipantUser> = runBlocking { dataSource.getParticipantsByGroup(groupUid) }

    /**
     * The stored user with the user's id and server name, stored now when there is none; the user
     * given, unstored, when the id is a group's.
     */
    fun getOrCreateUser(user: User): User = runBlocking { dataSource.insertUser(user) } ?: user

    fun getUserByUid(uid: Long): User? = runBlocking { dataSource.getUser(uid) }

    fun updateUser(user: User) = runBlocking { dataSource.updateUser(user) }

    /** The stored conversation with the conversation's target, stored now when there is none. */
    fun getOrCreateConversation(conversation: Conversation): Conversation = runBlocking { dataSource.insertConversation(conversation) }

    /**
     * Reads the whole message, changes it and writes it back inside one runBlocking; a missing id
     * is only logged, so a state update for a message not yet stored is dropped.
     */
    fun updateMessageState(messageId: String, state: Int) = runBlocking {
        val message = dataSource.getMessage(messageId)
        if (message == null) {
            Logger.debug("updateMessageState: no message %s", messageId)
        } else {
            message.state = state
            dataSource.updateMessage(message)
        }
    }

    fun updateAttachment(attachment: Attachment) = runBlocking { dataSource.updateAttachment(attachment) }

    /** Archives the conversation with the user or group of the address. */
    fun archiveConversation(jid: String) = runBlocking { dataSource.archiveConversationId(jid) }

    /**
     * Counterpart of archiveConversation; the address is passed on unchanged.
     */
    fun unarchiveConversation(jid: String) = runBlocking { dataSource.unArchiveConversationId(jid) }

    /**
     * Stores a batch of received messages with what they carry, then hands the notifications of
     * the new unread ones ([notifications]: conversationDetails, messageDetails, withTone) to the
     * messaging service. Returns at once.
     */
    fun saveMessages(
        messages: List<Message>,
        attachments: List<Attachment>,
        locations: List<Location>,
        systemMessages: List<SystemMessage>,
        messageDetails: List<MessageDetails>,
        notifications: List<Bundle>
    ) {
        // The lists are copied before launching, so the caller may change or reuse its own lists
        // once this returns; the message objects themselves are shared, and isRead is set on them
        // here.
        val toSave = messages.toList()
        // Messages of the conversation on screen are read as they arrive.
        val onScreen = currentConversationUid
        // The screen value is read once before the loop. Example: with conversation 7 on screen,
        // an incoming message of 7 is saved as read, while an outgoing message of 7 and an
        // incoming message of 8 keep their isRead.
        toSave.forEach { if (it.inConversationUid == onScreen && it.isIncoming) it.isRead = true }
        val toNotify = ArrayList(notifications)
        val systemToSave = systemMessages.toList()
        val attachmentsToSave = attachments.toList()
        val locationsToSave = locations.toList()
        // Only the number of messageDetails is kept, for the log line below.
        val detailsCount = messageDetails.size
        // The insert and the notification run in order in one coroutine, so notifications are
        // handed on only after the batch insert returns; the SupervisorJob keeps a failure here
        // from cancelling other launches on the scope.
        scope.launch {
            if (toSave.isNotEmpty()) {
                dataSource.insertBatchMessages(toSave, systemToSave, attachmentsToSave, locationsToSave)
                Logger.debug("Saved %d messages, %d with attachments", toSave.size, detailsCount)
            }
            // The pending notifications go to Messaging first, then a local broadcast is sent
            // within the app.
            if (toNotify.isNotEmpty()) {
                Messaging.getInstance().addPendingNotifications(toNotify)
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent("com.welsanor.messages.show.message.notification"))
            }
        }
    }

    suspend fun insertMessage(message: Message) = dataSource.insertMessage(message)

    /** Stores messages read from the old store, with what they carry. */
    suspend fun insertMessages(
        messages: List<Message>,
        attachments: List<Attachment>,
        locations: List<Location>,
        systemMessages: List<SystemMessage>
    ) = dataSource.insertBatchMessages(messages, systemMessages, attachments, locations)

    suspend fun getUser(userId: String, serverName: String): User? = dataSource.getUser(userId, serverName)

    suspend fun insertUser(user: User): User? = dataSource.insertUser(user)

    suspend fun insertUsers(users: List<User>): List<User> = dataSource.insertUsers(users)

    suspend fun insertGroup(group: Group): Group = dataSource.insertGroup(group)

    suspend fun insertGroups(groups: List<Group>) = dataSource.insertBatchGroup(groups)

    suspend fun insertParticipants(participants: List<Participant>) = dataSource.insertParticipants(participants)

    suspend fun insertConversations(conversations: List<Conversation>) = dataSource.insertBatchConversations(conversations)

    /**
     * The conversation with the group, or with the user when there is no group; stored now when
     * there is none.
     */
    suspend fun getConversation(group: Group?, user: User?): Conversation {
        // Fallback used only when the data source returns null: with a group it targets group.uid
        // as a group thread, otherwise the user's uid, or 0 when both are null. Example: a null
        // group and a user with uid 12 give an unstored one-to-one conversation targeting 12 with
        // uid 0.
        val target = if (group != null) Conversation(group.uid, true) else Conversation(user?.uid ?: 0L)
        // A missing group or user is replaced by an empty default object, because the data source
        // takes non-null values.
        return dataSource.getOrInsertConversation(group ?: Group(), user ?: User()) ?: target
    }

    /**
     * The conversation with the user or group [targetId] on [serverName], stored now (with the
     * user or group) when there is none.
     */
    fun getConversationByJID(targetId: String, serverName: String, isGroup: Boolean): Conversation = runBlocking {
        // The group or user is stored first (get-or-insert), so the conversation can point at its
        // stored uid.
        if (isGroup) {
            val group = dataSource.insertGroup(Group(targetId, serverName))
            dataSource.insertConversation(Conversation(group.uid, true))
        } else {
            // When insertUser returns null (by its contract, the id is a group's), an unstored
            // User built from the same id and server takes its place.
            val user = dataSource.insertUser(User(targetId, serverName)) ?: User(targetId, serverName)
            dataSource.insertConversation(Conversation(user.uid))
        }
    }

    /** The conversation on screen (-1 for none): its incoming messages are stored as read. */
    @Volatile
    var currentConversationUid: Long = -1L
        private set

    /**
     * -1 means no conversation on screen, matching the initial value.
     */
    fun setCurrentConversation(uid: Long) {
        currentConversationUid = uid
    }

    /** When the stored message was sent; null when it is not stored. */
    fun getMessageDate(messageId: String): java.util.Date? = runBlocking { dataSource.getMessage(messageId)?.dateTime }

    /** Whether the signed-in user takes part in the group. */
    fun isMemberOfGroup(groupUid: Long): Boolean = runBlocking { dataSource.isMemberOfGroup(groupUid) }

    /** The uids of the groups the user takes part in. */
    fun getGroupsOfUser(userUid: Long): List<Long> = runBlocking { dataSource.getGroupsUidByUserUid(userUid) }

    /** Every stored group. */
    fun getGroups(): List<Group> = runBlocking { dataSource.getAllGroups() }

    fun updateGroup(group: Group) = runBlocking { dataSource.updateGroup(group) }

    fun updateParticipant(participant: Participant) = runBlocking { dataSource.updateParticipant(participant) }

    fun deleteParticipant(participant: Participant) = runBlocking { dataSource.deleteParticipant(participant) }

    /** Deletes the conversation of the group here (soft: its messages stay hidden). */
    fun deleteGroupConversation(groupUid: Long) = runBlocking {
        // Finds the group's conversation, then soft-deletes it; nothing happens when no
        // conversation is found or its details hold none.
        dataSource.getConversationByGroup(groupUid)?.conversation?.let { dataSource.softDeleteConversation(it) }
    }

    /** Deletes everything stored for the profile. */
    suspend fun deleteAll() = dataSource.nuke()

    /**
     * Takes in the directory of the users (user id to "firstName", "lastName") and gives the stored
     * users the names it holds.
     */
    fun updateContactDirectory(usersDirectory: Map<String, Map<String, String>>) {
        // The in-memory directory is updated at once on the calling thread, while the stored names
        // follow later on the IO scope.
        Messaging.getInstance().getUserDirectory().update(usersDirectory)
        // Each entry becomes an unstored User keyed by its id, with a missing firstName, lastName
        // or externalIdentifier key given as an empty string; syncNames matches these users by id.
        val named = usersDirectory.map { (id, details) ->
            User(0, id, "", details["firstName"] ?: "", details["lastName"] ?: "", details["externalIdentifier"] ?: "")
        }
        scope.launch { dataSource.syncNames(named) }
    }

    /** Brings the system contacts of the chat's users up to date. */
    fun onAppForegrounded() {
        // Returns at once, and the sync runs on the IO scope.
        scope.launch { dataSource.syncNativeContactsWithSystemContacts() }
    }

    companion object {
        @Volatile
        private var instance: MessageRepository? = null

        /**
         * The repository of the signed-in profile; a new one once another profile signs in.
         */
        @JvmStatic
        fun getInstance(context: Context): MessageRepository {
            // The profile is read before taking the lock, so every call pays for one profile
            // lookup.
            val profile = Profile.getLoggedInProfile(context)
            // The lock makes checking and replacing instance one atomic step, so two threads
            // switching profile at the same time build a single repository.
            synchronized(this) {
                val current = instance
                // Example: with profile A signed in and then B, the first call after the switch
                // builds a new repository over B's database, and a later call under A builds yet
                // another one; the old repository is not closed here.
                if (current != null && current.profile == profile) {
                    return current
                }
                // The application context is kept, so the shared repository holds no activity.
                val appContext = context.applicationContext
                val repository = MessageRepository(appContext,
                    MessageLocalDataSource(appContext, MessageDatabase.build(appContext, profile)))
                // profile is set after construction because it is a private var with a default
                // value, not a constructor parameter.
                repository.profile = profile
                instance = repository
                return repository
            }
        }

        /** A repository over the given database (such as another profile's). */
        @JvmStatic
        fun getInstance(context: Context, database: MessageDatabase): MessageRepository {
            // This repository is never stored in instance: each call builds a new one.
            val appContext = context.applicationContext
            return MessageRepository(appContext, MessageLocalDataSource(appContext, database))
        }
    }

    /**
     * The profile this repository was built for; set only by getInstance(context), which compares
     * it to decide whether to reuse the repository.
     */
    private var profile: String = ""
}
