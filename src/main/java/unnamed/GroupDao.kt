/*
 * Declares the stored-group operations: suspend calls to insert, update, delete and look up
 * groups, and LiveData streams that follow matching rows. A group is reached either by its local
 * uid or by its id together with its server name.
 */
package unnamed

import androidx.lifecycle.LiveData
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Group

/**
 * Room DAO of the Group table. Implemented by GroupDaoImpl.
 */
interface GroupDao {

    suspend fun insertAll(groups: List<Group>)

    /** Returns the new row's uid. */
    suspend fun insertGroup(group: Group): Long

    suspend fun deleteGroup(group: Group): Int

    /** Rewrites every column of the row with the group's uid; returns the rows changed. */
    suspend fun updateGroup(group: Group): Int

    suspend fun updateExternalPartyStatus(groupUid: Long, isExternalPartyGroupChat: Boolean)

    suspend fun deleteAll()

    suspend fun getAllGroups(): List<Group>

    /**
     * Matches on id and server name together; null when no row matches both.
     */
    suspend fun findByIdAndServerName(id: String, serverName: String): Group?

    suspend fun existsByIdAndServerName(id: String, serverName: String): Boolean

    suspend fun findGroupByUid(uid: Long): Group?

    /** The groups the user takes part in. */
    suspend fun findGroupsForUser(userUid: Long): List<Group>

    /** Group conversations whose group name contains the text. */
    fun observeConversationDetailsByGroupName(searchedName: String): LiveData<List<ConversationDetails>>

    /**
     * The nullable type lets the stream emit null while no group has this uid and server name.
     */
    fun observeGroupByUidAndServerName(groupUid: Long, groupServerName: String): LiveData<Group?>
}
