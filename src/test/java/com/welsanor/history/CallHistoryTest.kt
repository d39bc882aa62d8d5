/*
 * Checks that call records are kept per owner and returned newest first, with a limit. One record
 * is written through CallHistoryManager and two through the repository, and the same repository
 * queries return them all. LiveData results are read by observing them and idling the main looper
 * until a value arrives. Deleting by id and clearing one owner's records must leave the other
 * owner's records, and CallHistoryStore must agree on which owners still have history.
 */
package com.welsanor.history

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import com.welsanor.history.v2.data.source.HistoryRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.CallHistoryStore
import unnamed.CallRecord

@RunWith(RobolectricTestRunner::class)
class CallHistoryTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Only the id, the owner and the start time vary; the start string is also passed as a later
     * field, and every other field is fixed.
     */
    private fun record(id: String, owner: String, start: String) = CallRecord(
        id, start, owner, 12, "sip:1001@pbx.example", "Ann", "pbx.example", "sip:1002@pbx.example",
        "Bob", "pbx.example", "CallOutgoing", "Outgoing", start, "1002", false)

    /**
     * Observes forever and, up to 200 times, idles the main looper and sleeps 10 ms; it returns
     * the first value seen, and fails after about two seconds.
     */
    private fun <T> LiveData<T>.await(): T {
        var value: T? = null
        observeForever { value = it }
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // The return leaves await itself from inside the inline repeat.
            value?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no value")
    }

    @Test
    fun callsAreKeptPerOwnerNewestFirst() = runBlocking {
        CallHistoryManager.insertCallLog(app, record("a", "1001@pbx.example", "2026-12-01 10:00:00"))
        val repository = HistoryRepository.getRepository(app)
        repository.insertLog(record("b", "1001@pbx.example", "2026-12-02 09:00:00"))
        repository.insertLog(record("c", "2002@pbx.example", "2026-12-03 09:00:00"))

        var calls = repository.getCallLogs("1001@pbx.example", 10).await()
        // The query is retried up to 50 times while it still holds fewer than two records, so the
        // test does not depend on when the writes land.
        repeat(50) { if (calls.size < 2) calls = repository.getCallLogs("1001@pbx.example", 10).await() }
        // b starts on 2026-12-02 and a on 2026-12-01, so newest first gives b then a; c belongs to
        // another owner.
        assertEquals(listOf("b", "a"), calls.map { it.callId })
        // The second argument caps the count: 1 returns only one record.
        assertEquals(1, repository.getCallLogs("1001@pbx.example", 1).await().size)

        repository.deleteCallLogById("b")
        // Clearing owner 2002's records must not touch owner 1001's.
        repository.clearAllCallLogs("2002@pbx.example")
        assertEquals(listOf("a"), repository.getCallLogs("1001@pbx.example", 10).await().map { it.callId })

        val store = CallHistoryStore(app)
        store.open()
        // The store is opened before it is queried and closed after.
        assertTrue(store.hasHistory("1001@pbx.example"))
        assertFalse(store.hasHistory("2002@pbx.example"))
        store.close()
    }
}
