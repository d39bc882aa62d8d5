/*
 * Declares the Participant table's queries: suspend functions for one-off reads and writes, and
 * LiveData streams that run again when the tables change.
 */
package unnamed

import androidx.lifecycle.LiveData
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.ParticipantUser

/**
 * Room DAO of the Participant table, the members of each group. Implemented by ParticipantDaoImpl.
 */
interface ParticipantDao {

    /**
     * Returns the new row id, or -1 when the insert is ignored as a duplicate.
     */
    suspend fun insertParticipant(participant: Participant): Long

    suspend fun insertParticipants(participants: List<Participant>): List<Long>

    suspend fun updateParticipant(participant: Participant): Int

    suspend fun deleteParticipant(participant: Participant): Int

    /**
     * Removes a member by its group and user ids instead of by row uid.
     */
    suspend fun deleteParticipant(groupUid: Long, userUid: Long)

    suspend fun deleteParticipantByGroup(groupUid: Long)

    suspend fun deleteAll()

    suspend fun getParticipant(groupUid: Long, userUid: Long): Participant?

    /** The members of the group with their users. */
    suspend fun getParticipantsByGroup(groupUid: Long): List<ParticipantUser>

    suspend fun getGroupsUidByUserUid(userUid: Long): List<Long>

    suspend fun isParticipantExists(groupUid: Long, userUid: Long): Boolean

    /**
     * Emits again whenever the Participant table changes.
     */
    fun observeIsParticipant(groupUid: Long, userUid: Long): LiveData<Boolean>

    fun observeParticipants(groupUid: Long): LiveData<List<ParticipantUser>>
}
