/*
 * Declares Room queries over the Message table: writes, deletes and moves between conversations,
 * paged and live reads of a conversation, latest incoming messages, text search, counts and the
 * unread total MainViewModel observes. Suspend functions run once per call; those returning
 * LiveData emit again whenever the table changes.
 */
package unnamed

import androidx.lifecycle.LiveData
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.MessageDetails
import java.util.Date

/**
 * Room DAO of the Message table. Implemented by MessageDaoImpl.
 */
interface MessageDao {

    /** A message with a stored id replaces it. */
    suspend fun insertMessage(message: Message): Long

    suspend fun insertMessages(messages: List<Message>): List<Long>

    /**
     * Returns the number of rows removed, 0 when the message was not stored.
     */
    suspend fun deleteMessage(message: Message): Int

    suspend fun updateMessages(messages: List<Message>)

    suspend fun moveMessagesToConversation(fromConversationUid: Long, toConversationUid: Long)

    suspend fun deleteMessageById(messageId: String)

    /** Returns the number of messages removed. */
    suspend fun deleteMessagesInConversation(conversationUid: Long): Int

    /** Newest first: [limit] messages after skipping [offset]. */
    suspend fun getConversationMessagesPaged(conversationUid: Long, limit: Long, offset: Long): List<MessageDetails>

    /**
     * Neither suspend nor LiveData, so it blocks the calling thread; Room rejects such a query on
     * the main thread unless that is allowed for the database.
     */
    fun getMessageDetails(messageId: String): MessageDetails?

    suspend fun getMessagesWithAttachments(): List<MessageDetails>

    suspend fun getMessageById(messageId: String): Message?

    suspend fun getUnreadCountFromSender(senderUserUid: Long): Int

    suspend fun getLatestIndividualIncomingMessage(): Message?

    suspend fun getLatestGroupIncomingMessage(): Message?

    suspend fun getLatestGroupMessage(serverName: String): Message?

    fun observeConversationMessages(conversationUid: Long): LiveData<List<MessageDetails>>

    fun observeRecentMessages(conversationUid: Long, limit: Long): LiveData<List<MessageDetails>>

    /** One row per message whose text contains [searchText], newest first. */
    fun searchConversations(searchText: String): LiveData<List<ConversationDetails>>

    fun searchConversationMessages(searchText: String, conversationUid: Long): LiveData<List<ConversationDetails>>

    suspend fun getMessageCount(): Int

    suspend fun existsMessage(messageId: String): Boolean

    suspend fun deleteAllMessages_1()

    suspend fun countMessagesSince(conversationUid: Long, since: Date): Long

    suspend fun getPendingOutgoingMessages(conversationUid: Long, maxDateTime: Long): List<Message>

    suspend fun getUnreadMessagesBefore(conversationUid: Long, before: Date): List<Message>

    /**
     * The Int? allows a null count, which MainViewModel shows as 0.
     */
    fun observeUnreadCount(): LiveData<Int?>
}
