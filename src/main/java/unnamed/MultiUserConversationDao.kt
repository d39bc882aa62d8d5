package unnamed

import com.welsanor.messaging.v2.data.MultiUserConversation

/**
 * Room DAO of the MultiUserConversation table, which maps users to their one-to-one conversation.
 * Implemented by MultiUserConversationDaoImpl.
 */
interface MultiUserConversationDao {

    /** A user already mapped is mapped anew. */
    suspend fun insertMultiUserConversation(multiUserConversation: MultiUserConversation): Long

    /** The uid of the user's conversation, or null when the user is not mapped. */
    suspend fun getConversationByUserId(userUid: Long): Long?

    /** Maps the user to the conversation, replacing any mapping the user had. */
    suspend fun linkConversation(userUid: Long, conversationUid: Long)
}
