/*
 * Serves call records for an owner by forwarding each operation to a CallsDataSource, running
 * suspending calls on an injectable dispatcher that defaults to Dispatchers.IO. One shared
 * instance is built lazily from the application's call database.
 */
package com.welsanor.history.v2.data.source

import android.app.Application
import androidx.lifecycle.LiveData
import com.welsanor.history.v2.data.source.local.CallDatabase
import com.welsanor.history.v2.data.source.local.CallsLocalDataSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.CallRecord
import unnamed.CallsDataSource
import unnamed.HistoryDataSource

class HistoryRepository(
    private val localDataSource: CallsDataSource,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : HistoryDataSource {

    companion object {
        /**
         * Volatile so that an instance written inside the lock is seen by threads that read it
         * outside the lock.
         */
        @Volatile
        private var INSTANCE: HistoryRepository? = null

        fun getRepository(app: Application): HistoryRepository {
            // Double-checked locking: the second null check inside synchronized stops two threads
            // that both saw null from each building a repository.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: HistoryRepository(
                    CallsLocalDataSource(CallDatabase.Companion.getDatabase(app).getCallDao())
                )
                    .also { INSTANCE = it }
            }
        }
    }

    override suspend fun deleteCallLogById(callId: String) = withContext(ioDispatcher) {
        localDataSource.deleteCallLogById(callId)
    }

    override suspend fun clearAllCallLogs(owner: String) = withContext(ioDispatcher) {
        localDataSource.clearAllCallLogs(owner)
    }

    /**
     * Neither suspending nor moved to ioDispatcher, so the LiveData comes back as the data source
     * returns it.
     */
    override fun getCallLogs(owner: String, limit: Int): LiveData<List<CallRecord>> =
        localDataSource.getCallLogs(owner, limit)

    suspend fun insertLog(logModel: CallRecord) = withContext(ioDispatcher) {
        localDataSource.insertLog(logModel)
    }

}
