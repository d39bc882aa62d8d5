/*
 * Suspend functions are called from coroutines, while getAllConversations and the two observe
 * functions are plain calls. The LiveData ones emit again whenever the rows behind them change.
 * Lookups that may find nothing return null rather than throwing.
 */
package unnamed

import androidx.lifecycle.LiveData
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.ConversationDetails

/**
 * Room DAO of the Conversation table and of the conversation details built on it. Implemented by
 * ConversationDaoImpl.
 */
interface ConversationDao {

    /** Returns the new row's uid; a row that breaks a constraint is skipped. */
    suspend fun insertConversation(conversation: Conversation): Long

    /**
     * Inserts the whole list in one call; unlike insertConversation, it returns no uids.
     */
    suspend fun insertAll(conversation: List<Conversation>)

    /** Returns the number of rows changed. */
    suspend fun updateConversation(conversation: Conversation): Int

    suspend fun updateTargetUserUid(targetUserUid: Long, uid: Long)

    /**
     * Returns the number of rows removed, which is 0 when nothing matched.
     */
    suspend fun deleteConversation(conversation: Conversation): Int

    suspend fun deleteAll()

    suspend fun getConversationCount(): Int

    /**
     * Null when no conversation has both this group and this user.
     */
    suspend fun findConversationByGroupAndUser(targetGroup: Long, targetUser: Long): Conversation?

    fun getAllConversations(): List<Conversation>

    suspend fun findConversationDetailsByGroup(groupUid: Long): ConversationDetails?

    suspend fun findConversationDetailsByUid(uid: Long): ConversationDetails?

    suspend fun findConversationDetailsByUser(userUid: Long): ConversationDetails?

    suspend fun getAllConversationDetails(): List<ConversationDetails>

    /** Every conversation, newest message first; follows later changes. */
    fun observeAllConversationDetails(): LiveData<List<ConversationDetails>?>

    fun observeConversationDetails(uid: Long): LiveData<ConversationDetails?>
}
