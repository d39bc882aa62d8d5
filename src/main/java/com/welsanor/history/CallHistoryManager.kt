/*
 * Static helpers for stored call history. insertCallLog hands the record to CallDatabase's DAO on
 * an IO coroutine and returns at once. The other two helpers open a CallHistoryStore, run one
 * operation and close it again, all on the caller's thread.
 */
package com.welsanor.history

import android.content.Context

import com.welsanor.history.v2.data.source.local.CallDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.CallHistoryStore
import unnamed.CallRecord

class CallHistoryManager {

    companion object {

        /**
         * To insert call log into Database
         */
        fun insertCallLog(context: Context, callLog: CallRecord) {
            // This is fire-and-forget, so the caller gets no result or error back.
            CoroutineScope(Dispatchers.IO).launch { CallDatabase.Companion.getDatabase(context).getCallDao().insertLog(callLog) }
        }

        fun hasHistory(context: Context, owner: String): Boolean {
            val profileCallHistoryDB = CallHistoryStore(context)
            profileCallHistoryDB.open()
            // The result is read before the store is closed.
            val result = profileCallHistoryDB.hasHistory(owner)
            profileCallHistoryDB.close()
            return result
        }

        fun clearAll(context: Context) {
            val profileCallHistoryDB = CallHistoryStore(context)
            profileCallHistoryDB.open()
            profileCallHistoryDB.clear()
            profileCallHistoryDB.close()
        }
    }
}
