/*
 * Stores and reads chat data (messages, conversations, groups, users, participants, attachments,
 * locations and system messages) through the DAOs of one MessageDatabase, as the local
 * MessageDataSource. Most methods wrap one DAO call in withContext(ioDispatcher); those that call
 * a DAO directly run on the caller's dispatcher. One-to-one conversations are found through the
 * multi-user conversation table first, then the conversation table, and the missing link row is
 * written on the way. getConversationByUserId, insertConversation and mergeConversations all rely
 * on that mapping. Users and groups whose server name equals the local server are stored with an
 * empty server name, and several lookups pass "" to mean the local server.
 */
package com.welsanor.messaging.v2.data.source.local

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.sqlite.db.SimpleSQLiteQuery
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.MultiUserConversation
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.SystemMessage
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageDataSource
import com.welsanor.messaging.v2.xmpp.XmppMessageUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.Logger
import java.util.Date

/**
 * Concrete implementation of a data source as a db.
 */
class MessageLocalDataSource constructor(
    val context: Context,
    val messageDatabase: MessageDatabase,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : MessageDataSource {

    /**
     * Each DAO is read once from messageDatabase at construction and shared by every method below.
     */
    val attachmentDao = messageDatabase.attachmentDao
    val conversationDao = messageDatabase.conversationDao
    val groupDao = messageDatabase.groupDao
    val locationDao = messageDatabase.locationDao
    val messageDao = messageDatabase.messageDao
    val participantDao = messageDatabase.participantDao
    val systemMessageDao = messageDatabase.systemMessageDao
    val userDao = messageDatabase.userDao
    val multiUserConversationDao = messageDatabase.multiUserConversationDao

    /**
     * Used only by unArchiveConversation(message), to announce that a conversation was brought
     * back from the archive.
     */
    val xmppMessageUtils = XmppMessageUtils.getInstance(context)

    /**
     * Counts unread messages for the given user uid on the IO dispatcher.
     */
    override suspend fun getUnreadCount(userUid: Long): Int =
        withContext(ioDispatcher) { messageDao.getUnreadCountFromSender(userUid) }

    /**
     * For each external identifier the DAO reports for users without names, finds every user
     * holding it. When there are two or more, each later user's conversation is folded into the
     * first user's conversation: a link row is added, the messages are moved and the old row is
     * written back. Runs on the caller's dispatcher, and getConversationByUserId may insert link
     * rows while it runs.
     */
    suspend fun mergeConversations() {
        suspend fun reassignMessages(fromConversation: Conversation, toConversationUid: Long) =
                messageDao.moveMessagesToConversation(fromConversation.uid, toConversationUid)

        suspend fun getExternalIdsWithoutNames() : List<String> = userDao.getExternalIdsOfUsersWithoutNames()
        suspend fun getUsersByExternalId(externalId : String) : List<User> {
            val res = userDao.getUsersByExternalId(externalId)
            return res
        }

       getExternalIdsWithoutNames().apply {
           this.forEach {
               // Empty identifiers are skipped, so users without any identifier are never grouped
               // together.
               if (it.length > 0) {
                   val users = getUsersByExternalId(it)
                   if (users.size > 1) {
                       Logger.d("Multiple Users found with the external identifier: $it")
                       Logger.d("The Users are: $users")
                       // -1 marks that the first user has no conversation; in that case the check
                       // below fails for every later user and nothing is merged.
                       var firstUserConvUid = getConversationByUserId(users[0].uid)?.uid?:-1L
                       // Starts at index 1 because users[0] is the merge target. Example: users
                       // uid 5 (conversation 10) and uid 8 (conversation 12) link 8 to 10 and move
                       // the messages of 12 into 10.
                       for (i in 1 until users.size) {
                           val conv = getConversationByUserId(users[i].uid)
                           // A user with no conversation, or one already resolved to the target
                           // conversation, is left alone, so a second run moves nothing twice.
                           if (firstUserConvUid != -1L && conv != null && conv.uid != firstUserConvUid) {
                               multiUserConversationDao.linkConversation(users[i].uid, firstUserConvUid)
                               reassignMessages(conv, firstUserConvUid)
                               conversationDao.updateConversation(conv)
                           }
                       }
                   }
               }
           }
       }
    }

    /**
     * Resolves a user's conversation through the multi-user conversation table. A null or -1
     * result counts as no link, and the fallback looks up the one-to-one conversation with group
     * uid 0 for this user. If one is found, a link row is inserted so the next call resolves
     * through the table. The call can therefore write as well as read.
     */
    suspend fun getConversationByUserId(userUid : Long) : Conversation? {
        Logger.d("getConversationByUserId ($userUid)")
        val convId = multiUserConversationDao.getConversationByUserId(userUid)
        if (convId == null || convId == -1L) {
            Logger.w("Conversation not found in MultiUserConversation Table")
            Logger.d("Looking up Conversation Table")
            val conv = conversationDao.findConversationByGroupAndUser(0L, userUid)
            if (conv != null) {
                Logger.d("Found Conversation in Conversation Table!")
                Logger.d("Creating new MultiUserConversation table entry")
                val insertReturn = insertMultiUserConversation(MultiUserConversation(userUid, conv.uid))
                Logger.d("Insert MultiUserConversation Result: $insertReturn")
                return conv
            }
            return null
        } else {
            // The linked uid is read as conversation details, and only the conversation part is
            // returned; a uid with no row gives null.
            val c = conversationDao.findConversationDetailsByUid(convId)
            return c?.conversation
        }
    }

    /**
     * Returns whatever the DAO insert returns; callers only log it.
     */
    suspend fun insertMultiUserConversation(conversation: MultiUserConversation): Long {
        Logger.d("insertMultiUserConversation($conversation)")
        return multiUserConversationDao.insertMultiUserConversation(conversation)
    }

    /**
     * The link row is written before the conversation's target user is changed to this user, so
     * the user resolves to the conversation through getConversationByUserId.
     */
    override suspend fun addNewUserToExistingConversation(userUid: Long, conversationUid: Long) {
        Logger.d("addNewUserToExistingConversation($userUid, $conversationUid)")
        insertMultiUserConversation(MultiUserConversation(userUid, conversationUid))
        conversationDao.updateTargetUserUid(userUid, conversationUid)
    }

    override suspend fun updateParticipant(participant: Participant) {
        withContext(ioDispatcher) {
            participantDao.updateParticipant(participant)
        }
    }

    /**
     * Pages hold 50 messages and page 0 is the first. Example: page 2 gives offset 100 and returns
     * rows 100 to 149.
     */
    override suspend fun getMessagesPage(conversationUid: Long, page: Long): List<MessageDetails> {
        val pageSize = 50
        val offset = pageSize * page
        return messageDao.getConversationMessagesPaged(conversationUid, pageSize.toLong(), offset)
    }

    /**
     * Hands users to the application object; the cast throws ClassCastException if the application
     * context is not a MessagingApplication.
     */
    fun updateContactsList(users: List<User>) {
        (context.applicationContext as MessagingApplication)
            .updateUsers(users)
    }

    /**
     * Collects the people in a conversation: every participant's user for a group, or the target
     * user for a one-to-one conversation (nothing if that user is missing). It then passes the
     * list to the application, even when it is empty.
     */
    suspend fun syncNativeContactsWithSystemContacts(conversation: Conversation) {
        val users = mutableListOf<User>()
        if (conversation.isGroup) {
            getParticipantsByGroup(groupUid = conversation.targetGroupUid).onEach { participant ->
                users.add(participant.user)
            }
        } else {
            getUser(
                uid = conversation.targetUserUid
            )?.let {

                users.add(it)
            }
        }
        updateContactsList(users)
    }

    /**
     * Makes one updateContactsList call per stored conversation, so a user in several
     * conversations is passed more than once.
     */
    override suspend fun syncNativeContactsWithSystemContacts() {
        conversationDao.getAllConversations().onEach { conversation ->
            syncNativeContactsWithSystemContacts(conversation)
        }
    }

    override suspend fun loadNames() = withContext(ioDispatcher) {
        // getName looks a nameless user up in the directory and stores what it finds.
        getUsersWithoutNames().forEach { it.getName(context) }
    }

    /**
     * Writes each user's names keyed by user.id, then runs mergeConversations, which only sees
     * identifiers the DAO still reports for users without names.
     */
    override suspend fun syncNames(users: List<User>) {
        for (user in users) userDao.updateNames(
            user.id,
            user.firstName,
            user.lastName,
            user.externalIdentifier
        )
        mergeConversations()
    }

    /**
     * Inserts messages, then system messages, attachments and locations, one row per DAO call on
     * the IO dispatcher, and always returns true. The parameter named conversations holds the
     * system messages.
     */
    override suspend fun insertBatchMessages(
        messages: List<Message>,
        attachments: List<Attachment>,
        locations: List<Location>,
        conversations: List<SystemMessage>,
        participants: List<MessageDetails>,
        parsedMessagesReceipts: List<Bundle>
    ) = withContext(ioDispatcher) {
        messages.forEach { messageDao.insertMessage(it) }
        conversations.forEach { systemMessageDao.insertSystemMessage(it) }
        attachments.forEach { attachmentDao.insertAttachment(it) }
        locations.forEach { locationDao.insert(it) }
        return@withContext true
    }

    override suspend fun insertMessage(message: Message) {
        withContext(ioDispatcher) {
            messageDao.insertMessage(message)
        }
    }

    override suspend fun updateMessage(message: Message) {
        withContext(ioDispatcher) {
            messageDao.updateMessages(listOf(message))
        }
    }

    override suspend fun updateMessageList(messages: List<Message>) {
        withContext(ioDispatcher) {
            messageDao.updateMessages(messages)
        }
    }

    override suspend fun getUnreadMessages(
        conversation: Conversation,
        from: String
    ): List<Message> {
        return withContext(ioDispatcher) {
            // from is read as epoch milliseconds in a string; a non-numeric value makes toLong
            // throw NumberFormatException.
            return@withContext messageDao.getUnreadMessagesBefore(conversation.uid, Date(from.toLong()))
        }
    }

    override suspend fun readMessages(conversation: Conversation, from: String) {
        withContext(ioDispatcher) {
        }
    }

    override suspend fun readMessages() {
        // Nothing to do on this data source
    }

    override suspend fun getMessage(messageId: String): Message? {
        return withContext(ioDispatcher) {
            return@withContext messageDao.getMessageById(messageId)
        }
    }

    override suspend fun getLastOneToOneMessage(): Message? {
        return withContext(ioDispatcher) {
            return@withContext messageDao.getLatestIndividualIncomingMessage()
        }
    }

    override suspend fun getLastGroupMessage(): Message? {
        return withContext(ioDispatcher) {
            return@withContext messageDao.getLatestGroupIncomingMessage()
        }
    }

    /**
     * Returns the conversation's outgoing messages that the DAO treats as pending relative to the
     * given date.
     */
    override suspend fun getSentAndDeliveredMessages(
        conversation: Conversation,
        date: Long
    ): List<Message> {
        return withContext(ioDispatcher) {
            return@withContext messageDao.getPendingOutgoingMessages(conversation.uid, date)
        }
    }

    /**
     * Runs on the caller's dispatcher, not ioDispatcher.
     */
    override suspend fun getMessageCountSince(conversationUid: Long, date: Date): Long {
        return messageDao.countMessagesSince(conversationUid, date)
    }

    override suspend fun getTotalMessagesCount(): Int {
        return withContext(ioDispatcher) {
            return@withContext messageDao.getMessageCount()
        }
    }

    /**
     * Looked up by external id plus server name; "" stands for the local server.
     */
    override suspend fun getGroup(groupId: String, serverName: String): Group? {
        return withContext(ioDispatcher) {
            return@withContext groupDao.findByIdAndServerName(groupId, serverName)
        }

    }

    /**
     * Normalizes a local server name to "" on the passed group, then returns the stored group with
     * the same id and server name if there is one. Otherwise it inserts the group and sets its uid
     * from the insert result. Example: a group whose serverName equals the local server is looked
     * up and stored with "".
     */
    override suspend fun insertGroup(group: Group): Group {
        // Both conditions are evaluated
        if (group.serverName.isNotEmpty() and (DomainManager.getLocalServerName(context) == group.serverName)) {
            group.serverName = ""
        }
        val existingGroup = getGroup(group.id, group.serverName)
        // An existing group is returned as stored; fields of the incoming group are not written
        // over it.
        return existingGroup ?: run {
            val groupUuid = groupDao.insertGroup(group)
            group.uid = groupUuid
            group
        }
    }

    override suspend fun updateGroup(group: Group) {
        withContext(ioDispatcher) {
            groupDao.updateGroup(group)
        }
    }

    override fun observeGroup(groupUid: Long, serverName: String): LiveData<Group?> {
        return groupDao.observeGroupByUidAndServerName(groupUid, serverName)
    }

    /**
     * Returns a list once on the caller's dispatcher; nothing is observed.
     */
    override suspend fun observeGroupsByUserUid(userUid: Long): List<Group> {
        Logger.d("observeGroupsByUserUid($userUid)")
        return groupDao.findGroupsForUser(userUid)
    }

    override suspend fun getGroupsUidByUserUid(uid: Long): List<Long> {
        return withContext(ioDispatcher) {
            val groupUids = participantDao.getGroupsUidByUserUid(uid)
            Logger.d("getGroupsByUserUid Result = $groupUids")
            return@withContext groupUids
        }
    }

    /**
     * Sets the group's external-party flag to true; there is no call here that clears it.
     */
    override suspend fun markAsExternalPartyGroupChat(groupUid: Long) {
        return withContext(ioDispatcher) {
            return@withContext groupDao.updateExternalPartyStatus(groupUid, true)
        }
    }

    override suspend fun isGroupExists(groupId: String, serverName: String): Boolean {
        return withContext(ioDispatcher) {
            return@withContext groupDao.existsByIdAndServerName(groupId, serverName)
        }
    }

    override suspend fun getAllGroups(): List<Group> {
        return withContext(ioDispatcher) {
            return@withContext groupDao.getAllGroups()
        }
    }

    /**
     * serverName must already be normalized, "" for the local server, to match rows written by
     * insertUser.
     */
    override suspend fun getUser(userId: String, serverName: String): User? {
        return withContext(ioDispatcher) {
            return@withContext userDao.getUser(userId, serverName)
        }
    }

    override suspend fun getUser(uid: Long): User? {
        return withContext(ioDispatcher) {
            return@withContext userDao.getUserByUid(uid)
        }
    }

    override suspend fun getUsersWithoutNames(): List<User> {
        return withContext(ioDispatcher) {
            return@withContext userDao.getUsersWithoutNames()
        }
    }

    override suspend fun updateUser(user: User) {
        withContext(ioDispatcher) {
            userDao.updateUser(user)
        }
    }

    /**
     * Normalizes a local server name to "" (null or empty names are left as they are), refuses ids
     * that match a group on the same server by returning null, and otherwise returns the stored
     * user or inserts the passed one. On insert the passed object gets its uid and is returned.
     */
    override suspend fun insertUser(user: User): User? {
        //if server is the local one set it to blank
        if (!user.serverName.isNullOrEmpty()) if (DomainManager.getLocalServerName(context) == user.serverName) user.serverName =
            ""
        //check whether a group id was passed instead of a user id
        if (groupDao.findByIdAndServerName(user.id, user.serverName) != null) {
            Logger.error("Error. group id is passed instead of user id. Aborting insertUser($user)")
            return null
        }
        // The lookup uses the normalized server name, so the same local user arriving with and
        // without the server name maps to one row.
        val localUser = userDao.getUser(user.id, user.serverName)
        if (localUser != null) {
            return localUser
        } else {
            Logger.info("New User")
            user.uid = userDao.insertUser(user)
            return user
        }
    }

    override suspend fun deleteParticipant(participant: Participant) {
        withContext(ioDispatcher) {
            participantDao.deleteParticipant(participant)
        }
    }

    override suspend fun deleteParticipant(groupUid: Long, userUid: Long) {
        withContext(ioDispatcher) {
            participantDao.deleteParticipant(groupUid, userUid)
        }
    }

    override suspend fun getParticipantsByGroup(groupUid: Long): List<ParticipantUser> {
        return withContext(ioDispatcher) {
            return@withContext participantDao.getParticipantsByGroup(groupUid)
        }
    }

    override suspend fun deleteParticipantByGroup(groupUid: Long) {
        withContext(ioDispatcher) {
            participantDao.deleteParticipantByGroup(groupUid)
        }
    }


    suspend fun getParticipant(groupUid: Long, userUid: Long): Participant? {
        return withContext(ioDispatcher) {
            return@withContext participantDao.getParticipant(groupUid, userUid)
        }
    }

    /**
     * Runs on the IO dispatcher. An existing row for the same group and user is kept, and only its
     * isAdmin is written when it differs. A new row is inserted and its uid copied onto the passed
     * participant. Unless the resulting uid is -1, the participant's user is then pushed to the
     * application contacts.
     */
    override suspend fun insertParticipant(participant: Participant): Participant {
        return withContext(ioDispatcher) {
            val existing = getParticipant(participant.groupUid, participant.userUid)
            val result = if (existing != null) {
                if (participant.isAdmin != existing.isAdmin) {
                    existing.isAdmin = participant.isAdmin
                    updateParticipant(existing)
                }
                existing
            } else {
                participant.uid = participantDao.insertParticipant(participant)
                participant
            }
            // A uid of -1 returns at once and skips the contacts update.
            if (result.uid == -1L) {
                return@withContext result
            }
            // The !! throws NullPointerException when no user row exists for participant.userUid.
            updateContactsList(listOf(getUser(uid = participant.userUid)!!))
            return@withContext result
        }
    }

    override suspend fun isParticipantExists(groupUid: Long, userUid: Long): Boolean {
        return withContext(ioDispatcher) {
            return@withContext participantDao.isParticipantExists(groupUid, userUid)
        }
    }

    /**
     * All groups go to the DAO in one call; no server-name normalization or existence check is
     * done here.
     */
    override suspend fun insertBatchGroup(groups: List<Group>) {
        withContext(ioDispatcher) {
            groupDao.insertAll(groups)
            Logger.d("Batch insert of groups done. Total = ${groups.size}")
        }
    }

    /**
     * Each user goes through insertUser, so normalization and the group-id check apply. Rejected
     * users are dropped, so the result can be shorter than the input, and entries may be stored
     * rows rather than the passed objects.
     */
    override suspend fun insertUsers(users: List<User>): List<User> {
        val localList: MutableList<User> = ArrayList()
        for (user in users) {
            val localUser = insertUser(user)
            if (localUser != null) localList.add(localUser)
        }
        return localList
    }

    /**
     * Returns the passed list as is; no uid is copied onto the participants and no contacts update
     * is made.
     */
    override suspend fun insertParticipants(participants: List<Participant>): List<Participant> {
        participantDao.insertParticipants(participants)
        return participants
    }

    /**
     * Passes users straight to the DAO, skipping the normalization and checks that insertUser
     * performs.
     */
    override suspend fun insertBatchUsers(users: List<User>) {
        withContext(ioDispatcher) {
            userDao.insertBatchUsers(users)
            Logger.d("Batch insert of users done. Total = ${users.size}")
        }
    }

    override suspend fun getMessageDetailsById(msgId: String): MessageDetails? {
        return withContext(ioDispatcher) {
            return@withContext messageDao.getMessageDetails(msgId)
        }
    }

    override suspend fun insertAttachment(attachment: Attachment) {
        withContext(ioDispatcher) {
            attachmentDao.insertAttachment(attachment)
        }
    }

    override suspend fun getAllAttachments(): List<MessageDetails> {
        return withContext(ioDispatcher) {
            return@withContext messageDao.getMessagesWithAttachments()
        }
    }

    override suspend fun updateAttachment(attachment: Attachment) {
        withContext(ioDispatcher) {
            attachmentDao.updateAttachment(attachment)
        }
    }

    override suspend fun insertLocation(location: Location) {
        withContext(ioDispatcher) {
            locationDao.insert(location)
        }
    }

    override suspend fun insertSystemMessage(message: SystemMessage) {
        withContext(ioDispatcher) {
            systemMessageDao.insertSystemMessage(message)
        }
    }

    override suspend fun isMessageExists(messageId: String): Boolean {
        return withContext(ioDispatcher) {
            return@withContext messageDao.existsMessage(messageId)
        }

    }

    override suspend fun isSystemMessageExists(messageId: String): Boolean {
        return withContext(ioDispatcher) {
            return@withContext systemMessageDao.isSystemMessageExists(messageId)
        }
    }

    /**
     * A positive targetUserUid means a one-to-one conversation, found through
     * getConversationByUserId (which may add a link row). Anything else is looked up by group uid
     * and target user uid together.
     */
    override suspend fun insertConversation(conversation: Conversation): Conversation {

        val existingConversation = run {
            if (conversation.targetUserUid > 0) {

                Logger.debug("One-to-One Conversation")
                getConversationByUserId(conversation.targetUserUid)

            } else {
                Logger.debug("Group Conversation")
                conversationDao.findConversationByGroupAndUser(
                    conversation.targetGroupUid,
                    conversation.targetUserUid
                )
            }
        }

        // An existing conversation that was deleted or archived by the user is written back as a
        // copy with both flags cleared and no archive date. The object returned is the one read
        // before that update.
        if (existingConversation != null) {
            Logger.debug("Existing Conversation")
            Logger.debug("Already existing = $existingConversation")
            // Undo soft delete
            if (existingConversation.isDeletedByUser || existingConversation.isArchivedByUser) {
                Logger.debug("Undo Soft Delete")
                conversationDao.updateConversation(
                    existingConversation.copy(
                        isDeletedByUser = false,
                        isArchivedByUser = false,
                        archiveDateTime = null
                    )
                )
            }
            return existingConversation
        } else {
            Logger.debug("New Conversation")
            // A new conversation gets its uid from the insert. A one-to-one conversation then also
            // gets a link row, and the conversation's users are pushed to the application
            // contacts.
            val conversationUuid = conversationDao.insertConversation(conversation)
            conversation.uid = conversationUuid
            if (conversation.isGroup) {
                Logger.debug("New Group Conversation")

            } else {
                Logger.debug("New One-to-One Conversation")
                val multiUserConversation =
                    MultiUserConversation(conversation.targetUserUid, conversation.uid)
                val result = insertMultiUserConversation(multiUserConversation)
                Logger.debug("Insert Result for MultiUserConversation $result")
            }

            syncNativeContactsWithSystemContacts(conversation)
            Logger.debug("Insert result = $conversation")
            return conversation
        }
    }

    /**
     * Sets the flag on the passed object and writes the whole object; archiveDateTime is left as
     * it is.
     */
    override suspend fun archiveConversation(conversation: Conversation) {
        withContext(ioDispatcher) {
            conversation.isArchivedByUser = true
            conversationDao.updateConversation(conversation)
        }
    }

    /**
     * Clears the flag and the archive date on the passed object and returns the DAO update result.
     */
    override suspend fun unArchiveConversation(conversation: Conversation): Int {
        Logger.info("unArchiveConversation: $conversation")
        conversation.isArchivedByUser = false
        conversation.archiveDateTime = null
        return conversationDao.updateConversation(conversation)
    }

    /**
     * Finds the conversation of the message about to be stored and stops if it is not archived.
     * Otherwise it unarchives it and sends a conversation update carrying the target's id and
     * server name, taken from the group for group chats and from the user otherwise.
     */
    override suspend fun unArchiveConversation(message: Message) {
        Logger.d("unArchiveConversation before insert new msg")
        val conversationDetails = conversationDao.findConversationDetailsByUid(message.inConversationUid)
        conversationDetails?.apply details@{
            val conversation = this.conversation
            conversation?.apply {
                if (!this.isArchivedByUser) {
                    // This return leaves unArchiveConversation itself, not only the apply block,
                    // because apply is inlined.
                    return
                }
                Logger.d("unArchiveConversation required before insert new msg")
                unArchiveConversation(this)
                // A missing group or user makes the template produce the text "null"; a missing
                // server name becomes "".
                val targetId =
                    "${if (this.isGroup) this@details.group?.id else this@details.user?.id}"
                val serverName =
                    (if (this.isGroup) this@details.group?.serverName else this@details.user?.serverName)
                        ?: ""
                xmppMessageUtils.notifyConversationUpdate(
                    context,
                    targetId,
                    serverName,
                    this.isGroup
                )
            }
        }
    }

    /**
     * Any exception is printed and swallowed, so callers cannot tell whether anything was
     * archived.
     */
    override suspend fun archiveConversationId(targetUserUid: String) {
        try {
            withContext(ioDispatcher) {
                getConversationFromTargetId(targetUserUid)?.let { archiveConversation(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override suspend fun unArchiveConversationId(targetUserUid: String) {
        try {
            withContext(ioDispatcher) {
                getConversationFromTargetId(targetUserUid)?.let { unArchiveConversation(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Marks the conversation deleted with the current time and then removes all its messages; the
     * conversation row stays, and insertConversation can later clear the flag.
     */
    override suspend fun softDeleteConversation(conversation: Conversation) {
        conversation.deletionDateTime = Date(System.currentTimeMillis())
        conversation.isDeletedByUser = true
        conversationDao.updateConversation(conversation)
        deleteMessagesByConversation(conversation.uid)
    }

    /**
     * Drops everything from the first "@" onward. An id containing "_" is treated as a group on
     * the local server and matched to the conversation with user uid 0; any other id is treated as
     * a local user and matched with group uid 0. Example: "a_1@host" becomes "a_1" and is looked
     * up as a group. Missing rows and exceptions give null.
     */
    suspend fun getConversationFromTargetId(targetId: String): Conversation? {
        try {
            var id = targetId
            if (id.contains("@")) {
                id = id.substringBefore("@")
            }
            if (id.contains("_")) {
                val group = groupDao.findByIdAndServerName(id, "")
                    ?: return null
                return conversationDao.findConversationByGroupAndUser(group.uid, 0L)
            }
            val user = userDao.getUser(id, "") ?: return null
            return conversationDao.findConversationByGroupAndUser(0L, user.uid)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Falls back to insertConversation, which for a positive user uid resolves through
     * getConversationByUserId and may return a conversation other than the exact group and user
     * pair.
     */
    override suspend fun getOrInsertConversation(group: Group, user: User): Conversation? {
        return withContext(ioDispatcher) {
            return@withContext conversationDao.findConversationByGroupAndUser(group.uid, user.uid)
                ?: insertConversation(Conversation(targetGroupUid = group.uid, targetUserUid = user.uid))
        }
    }

    override suspend fun getConversation(group: Group, user: User): Conversation? {
        return withContext(ioDispatcher) {
            return@withContext conversationDao.findConversationByGroupAndUser(group.uid, user.uid)
        }
    }

    override suspend fun insertBatchConversations(conversations: List<Conversation>) {
        withContext(ioDispatcher) {
            conversationDao.insertAll(conversations)
            Logger.d("Batch insert of conversation done. Total = ${conversations.size}")
        }
    }

    override suspend fun getAllConversationDetails(): List<ConversationDetails>? {
        return conversationDao.getAllConversationDetails()
    }

    override suspend fun getMessageStatuses(
        isMuc: Boolean,
        messageId: String,
        limit: Int,
        listener: (List<MessageStatusDB.Companion.MsgStatus>) -> Unit
    ): List<MessageStatusDB.Companion.MsgStatus>? {
        return null
    }

    override suspend fun deleteMessageById(msgId: String) {
        withContext(ioDispatcher) {
            messageDao.deleteMessageById(msgId)
        }
    }

    suspend fun deleteMessagesByConversation(conversationUid: Long) {
        withContext(ioDispatcher) {
            val rowsDeleted = messageDao.deleteMessagesInConversation(conversationUid)
            Logger.d("rows affected: $rowsDeleted")
        }
    }

    /**
     * Returns true as soon as one participant is the signed-in user, and false for an empty group
     * or when no participant matches.
     */
    override suspend fun isMemberOfGroup(groupUid: Long): Boolean {
        return withContext(ioDispatcher) {
            val participants = participantDao.getParticipantsByGroup(groupUid)
            participants.any { participant ->
                if (participant.user.isSelf(context)) {
                    return@withContext true
                }
                false
            }
        }
    }

    /**
     * Splits the keyword on single spaces and wraps each word as %word%. Consecutive spaces or an
     * empty keyword yield "%%", which matches any non-null name.
     */
    override fun searchConversations(keyword: String): LiveData<List<ConversationDetails>> {
        val keywords = keyword.split(" ")
        val keywordsWithLike = ArrayList<String>()
        keywords.forEach { word ->
            keywordsWithLike.add("%$word%")
        }
        val columnsToSearch = listOf("firstName", "lastName")
        // Combine the keywords and columns with AND/OR conditions; the keywords are bound as query arguments
        val queryString = keywordsWithLike.joinToString(" AND ") { _ ->
            "(${columnsToSearch.joinToString(" OR ") { column -> "$column LIKE ?" }})"
        }
        // Each word is repeated once per column so the arguments line up with the placeholders in
        // order: %ann%, %ann%, %lee%, %lee%.
        val bindArgs = keywordsWithLike.flatMap { word -> columnsToSearch.map { word } }

        // Matching users are joined through targetUserUid, so only one-to-one conversations are
        // found, each with its unread count. The left join keeps conversations without messages.
        // In SQLite the bare columns beside MAX(dateTime) come from the row holding that maximum,
        // which gives the latest message per conversation.
        val selectQueryString = "SELECT * FROM (SELECT Conversation.*, (Select count(*) from Message where NOT isRead AND inConversationUid = Conversation.uid) As unreadMessageCount FROM Conversation, (SELECT uid FROM `User` WHERE " +
            queryString +
            ") AS U WHERE Conversation.targetUserUid = U.uid) AS C LEFT JOIN (SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead, M.senderUserUid, M.isIncoming, M.replyMessageId, M.state FROM Message As M Group BY M.inConversationUid ORDER BY dateTime) AS displayMessage ON displayMessage.inConversationUid = C.uid"
        // The raw query runs through userDao and is observed as LiveData.
        return userDao.observeRawQuery(rawQuery = SimpleSQLiteQuery(selectQueryString, bindArgs.toTypedArray()))
    }

    override fun searchGroups(keyword: String): LiveData<List<ConversationDetails>> {
        return groupDao.observeConversationDetailsByGroupName(keyword)
    }

    override fun searchMessages(keyword: String): LiveData<List<ConversationDetails>> {
        return messageDao.searchConversations(keyword)
    }

    override fun searchMessagesWithLimit(
        keyword: String,
        limit: Long
    ): LiveData<List<ConversationDetails>> {
        return messageDao.searchConversationMessages(keyword, limit)
    }

    override fun observeConversation(uid: Long): LiveData<ConversationDetails?> {
        return conversationDao.observeConversationDetails(uid)
    }

    override fun observeIsParticipant(groupUid: Long, userUid: Long): LiveData<Boolean> {
        return participantDao.observeIsParticipant(groupUid, userUid)
    }

    override fun observeConversations(): LiveData<List<ConversationDetails>?> {
        return conversationDao.observeAllConversationDetails()
    }

    override fun observeUnreadCount(): LiveData<Int?> {
        return messageDao.observeUnreadCount()
    }

    override fun observeMessages(conversation: Long): LiveData<List<MessageDetails>> {
        return messageDao.observeConversationMessages(conversation)
    }

    override fun observeMessagesWithLimit(
        conversation: Long,
        limit: Long
    ): LiveData<List<MessageDetails>> {
        // limit counts blocks of 50 messages. 0 and 1 both give 50, and 3 gives 150.
        val param = if (limit == 0L) 50L else limit * 50
        Logger.d("conversationUid: $conversation , limit: $param")
        return messageDao.observeRecentMessages(conversation, param)
    }

    override fun observeParticipants(groupUid: Long): LiveData<List<ParticipantUser>>? {
        return participantDao.observeParticipants(groupUid)
    }

    override suspend fun getConversationByUser(userUid: Long): ConversationDetails? {
        return withContext(ioDispatcher) {
            return@withContext conversationDao.findConversationDetailsByUser(userUid)
        }
    }

    override suspend fun getConversationByGroup(groupUid: Long): ConversationDetails? {
        return withContext(ioDispatcher) {
            return@withContext conversationDao.findConversationDetailsByGroup(groupUid)
        }
    }

    override suspend fun getLastGroupMessageByServer(serverName: String): Message? {
        return withContext(ioDispatcher) {
            return@withContext messageDao.getLatestGroupMessage(serverName)
        }
    }

    override suspend fun ensureReady() {
        return
    }

    /**
     * Empties eight tables on the IO dispatcher, one DAO call each, in the order shown.
     */
    override suspend fun nuke() = withContext(ioDispatcher) {
        attachmentDao.deleteAll()
        conversationDao.deleteAll()
        groupDao.deleteAll()
        locationDao.deleteAll()
        messageDao.deleteAllMessages_1()
        participantDao.deleteAll()
        systemMessageDao.deleteAll()
        userDao.deleteAll()
        return@withContext Unit
    }

    /**
     * Runs on the caller's dispatcher. Before anything is inserted, each message's conversation is
     * unarchived, except when a system message of type ARCHIVE or UNARCHIVE refers to that
     * message. The messages are then inserted in bulk, followed by attachments, locations and
     * system messages, each only when its list is not empty. It always returns true.
     */
    suspend fun insertBatchMessages(
        messages: List<Message>,
        systemMessages: List<SystemMessage>,
        attachments: List<Attachment>,
        locations: List<Location>
    ): Boolean {
        messages.forEach {
            Logger.debug("Message to be inserted: $it")
            // Skip un-archiving when an ARCHIVE or UNARCHIVE system message refers to this message
            if (!systemMessages.any { systemMessage ->
                    systemMessage.inMessageId == it.messageId && (systemMessage.type == SystemMessage.ARCHIVE || systemMessage.type == SystemMessage.UNARCHIVE)
                }) {
                Logger.debug("unArchiveConversation required: $it")
                unArchiveConversation(it)
            }

        }

        // The DAO returns one entry per message, and only its size is logged.
        val messageInsertList = messageDao.insertMessages(messages)

        if (attachments.isNotEmpty()) {
            attachmentDao.insertAttachments(attachments)
        }
        if (locations.isNotEmpty()) {
            locationDao.insertAll(locations)
        }

        if (systemMessages.isNotEmpty()) {
            systemMessageDao.insertSystemMessages(systemMessages)
        }


        Logger.debug("Batch insert message done. total = ${messageInsertList.size}")
        return true
    }

    /**
     * Inserts the participants in one DAO call, without the existing-row check or the contacts
     * update done by insertParticipant.
     */
    suspend fun insertBatchParticipants(participants: List<Participant>) {

        participantDao.insertParticipants(participants)


        Logger.debug("Batch insert of participants done. Total = ${participants.size}")
    }

    suspend fun insertGroupsAndParticipants(): Map<Group, List<ParticipantUser>> {

        return emptyMap()
    }

    companion object
}
