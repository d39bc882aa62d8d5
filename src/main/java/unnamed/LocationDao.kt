/*
 * Writes and clears stored message locations; as with Room inserts, the returned Longs are row
 * ids, one per location for insertAll.
 */
package unnamed

import com.welsanor.messaging.v2.data.Location

/**
 * Room DAO of the Location table. Implemented by LocationDaoImpl.
 */
interface LocationDao {

    suspend fun insert(location: Location): Long

    suspend fun insertAll(locations: List<Location>): List<Long>

    suspend fun deleteAll()
}
