package com.welsanor.messaging.v2.data.source.local

import android.content.Context
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MultiUserConversation
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.SystemMessage
import com.welsanor.messaging.v2.data.User

class MessageLocalDataSource() {

    private lateinit var userDao: UserDao
    private lateinit var groupDao: GroupDao
    private lateinit var messageDao: MessageDao
    private lateinit var multiUserConversationDao: MultiUserConversationDao
    private lateinit var conversationDao: ConversationDao
    private lateinit var attachmentDao: AttachmentDao
    private lateinit var locationDao: LocationDao
    private lateinit var participantDao: ParticipantDao

    private lateinit var systemMessageDao: SystemMessageDao

    private lateinit var context: Context

    suspend fun getUser(userId: String, serverName: String): User? {
        Logger.debug("getUser($userId, $serverName)")

        // An id that matches a group on this server is rejected with null and no user row is
        // created.
        val group = groupDao.getGroup(userId, serverName)
        if (group != null) {
            Logger.warn("Error. group id is passed instead of user id. Aborting getUser($userId, $serverName)")
            return null
        }

        // A missing user is created from just the id and server name.
        return userDao.getUser(userId, serverName) ?: run {
            val user = User(userId, serverName)
            insertUser(user)
        }
    }

    suspend fun insertBatchMessages(
        messages: List<Message>,
        systemMessages: List<SystemMessage>,
        attachments: List<Attachment>,
        locations: List<Location>
    ): Boolean {
        // Un-archiving runs for each message before any rows are inserted.
        messages.forEach {
            Logger.debug("Message to be inserted: $it")
            // Skip un-archiving when a system message of type 7 or 8 refers to this message
            if (!systemMessages.any { it2 ->
                    it2.inMessageId == it.messageId && (it2.type == 7 || it2.type == 8)
                }) {
                Logger.debug("unArchiveConversation required: $it")
                unArchiveConversation(it)
            }

        }

        // Messages are inserted before their attachments, locations and system messages.
        val messageInsertList = messageDao.insertMessages(messages)

        if (attachments.isNotEmpty()) {
            attachmentDao.insertAttachments(attachments)
        }
        if (locations.isNotEmpty()) {
            locationDao.insertLocations(locations)
        }

        if (systemMessages.isNotEmpty()) {
            systemMessageDao.insertSystemMessages(systemMessages)
        }


        Logger.debug("Batch insert message done. total = ${messageInsertList.size}")
        return true
    }

    suspend fun insertBatchParticipants(participants: List<Participant>) {

        participantDao.insertParticipants(participants)


        Logger.debug("Batch insert of participants done. Total = ${participants.size}")
    }

    suspend fun insertConversation(conversation: Conversation): Conversation {

        val existingConversation = run {
            // A positive targetUserUid selects the one-to-one lookup; otherwise the lookup goes by
            // group uid.
            if (conversation.targetUserUid > 0) {

                Logger.debug("One-to-One Conversation")
                getConversationByUserId(conversation.targetUserUid)

            } else {
                Logger.debug("Group Conversation")
                conversationDao.getConversation(
                    conversation.targetGroupUid,
                    conversation.targetUserUid
                )
            }
        }

        if (existingConversation != null) {
            Logger.debug("Existing Conversation")
            Logger.debug("Already existing = $existingConversation")
            // Undo soft delete
            if (existingConversation.isDeletedByUser || existingConversation.isArchivedByUser) {
                Logger.debug("Undo Soft Delete")
                conversationDao.updateConversation(
                    existingConversation.copy(
                        isDeletedByUser = false,
                        archivedAt = null
                    )
                )
            }
            return existingConversation
        } else {
            Logger.debug("New Conversation")
            val conversationUuid = conversationDao.insertConversation(conversation)
            // The uid must be set before building the MultiUserConversation, which takes
            // conversation.uid.
            conversation.uid = conversationUuid
            // A new group conversation gets no MultiUserConversation row here.
            if (conversation.isGroup) {
                Logger.debug("New Group Conversation")

            } else {
                Logger.debug("New One-to-One Conversation")
                val multiUserConversation =
                    MultiUserConversation(conversation.targetUserUid, conversation.uid)
                val result = insertMultiUserConversation(multiUserConversation)
                Logger.debug("Insert Result for MultiUserConversation $result")
            }

            // Only newly inserted conversations trigger the native contact sync; existing ones
            // return before this step.
            invokeSyncNativeContacts(conversation)
            Logger.debug("Insert result = $conversation")
            return conversation
        }
    }

    suspend fun insertGroup(group: Group): Group {
        // Both conditions are evaluated
        if (group.serverName.isNotEmpty() and (DomainManager.getLocalServerName(context) == group.serverName)) {
            group.serverName = ""
        }
        // The lookup uses the normalized server name, so an existing row is returned instead of
        // inserting a duplicate.
        val existingGroup = getGroup(group.id, group.serverName)
        return existingGroup ?: run {
            val groupUuid = groupDao.insertGroup(group)
            group.uid = groupUuid
            group
        }
    }

    suspend fun insertGroupsAndParticipants(): Map<Group, List<ParticipantUser>> {

        return emptyMap()
    }
}
