/*
 * Removes one or all of an owner's call records, and observes up to a limit of them live.
 */
package unnamed

import androidx.lifecycle.LiveData

/**
 * What the history screen asks of the call history.
 */
interface HistoryDataSource {
    suspend fun deleteCallLogById(callId: String)

    suspend fun clearAllCallLogs(owner: String)

    fun getCallLogs(owner: String, limit: Int): LiveData<List<CallRecord>>
}
