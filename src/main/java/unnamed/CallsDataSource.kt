/*
 * Stores and reads call records: reads are per owner and row-limited LiveData, and writes suspend.
 */
package unnamed

import androidx.lifecycle.LiveData

/**
 * Where the call history is kept.
 */
interface CallsDataSource {
    suspend fun deleteCallLogById(callId: String)

    suspend fun clearAllCallLogs(owner: String)

    fun getCallLogs(owner: String, limit: Int): LiveData<List<CallRecord>>

    suspend fun insertLog(logModel: CallRecord)
}
