/*
 * Passes each CallsDataSource operation straight through to a CallDao. Delete and clear switch to
 * ioDispatcher, while getCallLogs returns the DAO's LiveData unchanged.
 */
package com.welsanor.history.v2.data.source.local

import androidx.lifecycle.LiveData
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.CallDao
import unnamed.CallRecord
import unnamed.CallsDataSource

class CallsLocalDataSource(
    private val tasksDao: CallDao,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : CallsDataSource {

    override suspend fun deleteCallLogById(callId: String) = withContext(ioDispatcher) {
        tasksDao.deleteCallLogById(callId)
    }

    override suspend fun clearAllCallLogs(owner: String) = withContext(ioDispatcher) {
        tasksDao.clearAllCallLogs(owner)
    }

    override fun getCallLogs(owner: String, limit: Int): LiveData<List<CallRecord>> =
        tasksDao.getCallLogs(owner, limit)

    /**
     * Runs in the caller's context with no dispatcher switch. HistoryRepository.insertLog moves to
     * its own dispatcher before calling this.
     */
    override suspend fun insertLog(logModel: CallRecord) {
        tasksDao.insertLog(logModel)
    }
}
