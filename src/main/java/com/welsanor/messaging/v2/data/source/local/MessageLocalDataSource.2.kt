package com.welsanor.messaging.v2.data.source.local

import android.content.Context
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.User
import unnamed.ConversationDao
import unnamed.GroupDao
import unnamed.Logger
import unnamed.UserDao
import java.util.Date

class MessageLocalDataSource internal constructor(
    private val context: Context,
    private val conversationDao: ConversationDao,
    private val groupDao: GroupDao,
    private val userDao: UserDao,
) :
    MessageDataSource {
    override suspend fun softDeleteConversation(conversation: Conversation) {
        conversation.deletionDateTime = Date(System.currentTimeMillis())
        conversation.deletedByUser = true
        conversationDao.updateConversation(conversation)
        // The conversation row is kept and flagged; only its messages are removed.
        deleteMessagesByConversation(conversation.uid)
    }

    override suspend fun syncNames(users: List<User>) {
        for (user in users) userDao.updateNames(
            user.id,
            user.firstName,
            user.lastName,
            user.externalIdentifier
        )
        // Merging runs once, after every name is updated, not per user.
        invokeMergeConversations()
    }

    override suspend fun readMessages() {
        // Nothing to do on this data source
    }

    override suspend fun unArchiveConversation(conversation: Conversation): Int {
        Logger.info("unArchiveConversation: $conversation")
        conversation.archivedByUser = false
        conversation.archiveDateTime = null
        return conversationDao.updateConversation(conversation)
    }
    override suspend fun unArchiveConversationId(targetJid: String): Unit? {
        Logger.info("unArchiveConversation: $targetJid")
        val conv = getConversationFromTargetId(targetJid)
        Logger.info("unArchiveConversation: $conv")
        if (conv == null) return null
        // Null only when no conversation matches; a match that is not archived still returns Unit
        // without an update.
        if (conv.isArchivedByUser) unArchiveConversation(conv)
        return Unit
    }

    override suspend fun insertUser(user: User): User? {
        //if server is the local one set it to blank
        if (!user.serverName.isNullOrEmpty()) if (DomainManager.getLocalServerName(context) == user.serverName) user.serverName =
            ""
        //check whether a group id was passed instead of a user id
        if (groupDao.getGroup(user.id, user.serverName) != null) {
            Logger.error("Error. group id is passed instead of user id. Aborting insertUser($user)")
            return null
        }
        val localUser = userDao.getUser(user.id, user.serverName)
        if (localUser != null) {
            // An existing row wins: the passed user's fields are not written, and the stored copy
            // is returned instead.
            return localUser
        } else {
            Logger.info("New User")
            // The dao's return value becomes uid, so the caller gets the same object back with its
            // key filled in.
            user.uid = userDao.insertUser(user)
            return user
        }
    }

    override suspend fun insertUsers(users: List<User>): List<User> {
        val localList: MutableList<User> = ArrayList()
        for (user in users) {
            val localUser = insertUser(user)
            // Users rejected as group ids are dropped, so the result can be shorter than the input
            // while keeping its order.
            if (localUser != null) localList.add(localUser)
        }
        return localList
    }

}
