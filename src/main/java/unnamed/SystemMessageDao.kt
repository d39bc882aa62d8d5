/*
 * Declares the suspend calls used to store and look up system events. The inserts return row ids,
 * and the existence check goes by message id.
 */
package unnamed

import com.welsanor.messaging.v2.data.SystemMessage

/**
 * Room DAO of the SystemMessage table: the system event carried by a message. Implemented by
 * SystemMessageDaoImpl.
 */
interface SystemMessageDao {

    suspend fun insertSystemMessage(systemMessage: SystemMessage): Long

    suspend fun insertSystemMessages(systemMessages: List<SystemMessage>): List<Long>

    suspend fun isSystemMessageExists(messageId: String): Boolean

    suspend fun deleteAll()
}
