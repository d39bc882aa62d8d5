/*
 * Declares the User table's storage calls, suspending inserts, updates, deletes and lookups, plus
 * a raw conversation query returned as LiveData.
 */
package unnamed

import androidx.lifecycle.LiveData
import androidx.sqlite.db.SupportSQLiteQuery
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.User

/**
 * Room DAO of the User table. Implemented by UserDaoImpl.
 */
interface UserDao {

    /** Returns the new row's uid. */
    suspend fun insertUser(user: User): Long

    suspend fun insertBatchUsers(users: List<User>): List<Long>

    /**
     * Returns the rows changed, 0 when no row has the user's uid.
     */
    suspend fun updateUser(user: User): Int

    /** Sets the names of every stored user with the id. */
    suspend fun updateNames(id: String, firstName: String, lastName: String, externalIdentifier: String)

    suspend fun deleteAll()

    /**
     * Null when no user matches both id and serverName.
     */
    suspend fun getUser(id: String, serverName: String): User?

    suspend fun getUserByUid(uid: Long): User?

    /** Users with neither a first nor a last name. */
    suspend fun getUsersWithoutNames(): List<User>

    suspend fun getExternalIdsOfUsersWithoutNames(): List<String>

    /**
     * Ordered by ascending uid.
     */
    suspend fun getUsersByExternalId(externalId: String): List<User>

    /**
     * Conversation details from a query over Conversation (uid, targets, flags and an
     * unreadMessageCount column) left-joined with its latest message; follows later changes.
     */
    fun observeRawQuery(rawQuery: SupportSQLiteQuery): LiveData<List<ConversationDetails>>
}
