/*
 * Checks that RepoInMemory caches the list from a remote source and answers later calls from that
 * cache. The first list call fetches everything, sorts it by start time and splits it by end time
 * into ongoing and expired meetings. Both lookups and searches read the same cached objects. A
 * delete is forwarded to the remote with its flag, takes the meeting out of the cache and makes
 * the next list call fetch again. A save returns the remote's copy and caches it under the id the
 * remote gave.
 */
package com.welsanor.virtualmeeting.data.source

import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.AttendeeRole
import com.welsanor.virtualmeeting.data.model.CallType
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.CallTo
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RepoInMemoryTest {

    /** The server side: a list it hands out, and what it was asked to delete. */
    private class FakeRemote(val meetings: List<VirtualMeeting>) : VirtualMeetingDataSource {
        /**
         * Counting calls proves whether a list came from the cache or from the server.
         */
        var listCalls = 0
        /**
         * Each delete is recorded as the requested ids together with the flag it was sent with.
         */
        val deleted = ArrayList<Pair<List<String>, Boolean?>>()

        override suspend fun virtualMeetingList(offset: Int, limit: Int, keyword: String?, type: VirtualMeetingType?, value: Int?): List<VirtualMeeting> {
            listCalls++
            return meetings
        }

        override suspend fun virtualMeetingDelete(ids: List<String>, flag: Boolean?): List<Pair<String, Boolean>> {
            deleted.add(ids to flag)
            return ids.map { it to true }
        }

        override suspend fun hasVirtualMeeting(id: String): Boolean = true
        override suspend fun fetchStatus(): CallTo = throw UnsupportedOperationException()
        /**
         * Assigning the id "new" acts as the server giving an id to a meeting that has none.
         */
        override suspend fun saveVirtualMeeting(virtualMeeting: VirtualMeeting): VirtualMeeting = virtualMeeting.copy(id = "new")
        override suspend fun updateVirtualMeeting(virtualMeeting: VirtualMeeting): VirtualMeeting = virtualMeeting
        override suspend fun virtualMeetingGet(id: String, flag: Boolean, value: Int?): VirtualMeeting = throw UnsupportedOperationException()
        override suspend fun virtualMeetingListByType(keyword: String?, type: VirtualMeetingType?): List<VirtualMeeting> = emptyList()
    }

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private val hour = 3_600_000L
    /**
     * Times are set relative to the current clock, so a meeting is ongoing or expired depending on
     * when the test runs.
     */
    private fun meeting(id: String, title: String, startsInHours: Long, stopsInHours: Long) = VirtualMeeting(
        id, "201", title, null, null, null, false,
        Date(System.currentTimeMillis() + startsInHours * hour), Date(System.currentTimeMillis() + stopsInHours * hour), null,
        listOf(Attendee("Ann", "ann@example.com", "202", AttendeeRole.ATTENDEE, false, null, null)),
        CallType.AUDIO_CONFERENCE, "8000")

    /**
     * later runs from 5 to 6 hours from now, soon from 1 to 2 hours, and past ended 2 hours ago.
     */
    private val later = meeting("2", "Budget review", 5, 6)
    private val soon = meeting("1", "Sprint planning", 1, 2)
    private val past = meeting("3", "Retro", -3, -2)

    @Test
    fun theListIsFetchedOnceSortedByStartAndSplitIntoOngoingAndExpired() = runBlocking {
        val remote = FakeRemote(listOf(later, past, soon))
        val repo = RepoInMemory(remote)

        // ON_GOING includes meetings that have not started yet, as long as they have not stopped.
        val ongoing = repo.virtualMeetingList(0, Int.MAX_VALUE, null, VirtualMeetingType.ON_GOING, null)
        val expired = repo.virtualMeetingList(0, Int.MAX_VALUE, null, VirtualMeetingType.EXPIRED, null)

        // Sorted by start time, soon (id 1) comes before later (id 2) even though the remote
        // returned later first.
        assertEquals(listOf("1", "2"), ongoing.map { it.id })
        assertEquals(listOf("3"), expired.map { it.id })
        // Both lists were served from a single remote fetch.
        assertEquals(1, remote.listCalls)
        // assertSame shows that the cache hands back the instance it was given and not a copy.
        assertSame(soon, repo.findVirtualMeeting("1"))
        // The lowercase keyword "budget" still finds "Budget review".
        assertEquals(listOf("2"), repo.virtualMeetingListByType("budget", VirtualMeetingType.ON_GOING).map { it.id })
    }

    @Test
    fun aDeletedMeetingLeavesTheCacheAndTheNoEmailChoiceReachesTheServer() = runBlocking {
        val remote = FakeRemote(listOf(soon, later))
        val repo = RepoInMemory(remote)
        repo.virtualMeetingList(0, Int.MAX_VALUE, null, VirtualMeetingType.ON_GOING, null)

        // The flag true is the no-email choice, and it must reach the remote unchanged.
        repo.virtualMeetingDelete(listOf("1"), true)

        assertEquals(listOf(listOf("1") to true), remote.deleted)
        assertNull(repo.findVirtualMeeting("1"))
        // the cache went stale: the next list asks the server again
        repo.virtualMeetingList(0, Int.MAX_VALUE, null, VirtualMeetingType.ON_GOING, null)
        // A list call after the delete goes back to the remote, which brings the count to 2.
        assertEquals(2, remote.listCalls)
    }

    @Test
    fun aNewMeetingIsSavedWithoutAnIdAndKeptUnderTheOneTheServerGave() = runBlocking {
        val repo = RepoInMemory(FakeRemote(emptyList()))
        // The meeting has no id when it is saved, and it is found afterwards under the id "new"
        // that the remote returned.
        val saved = repo.saveVirtualMeeting(soon.copy(id = null))
        assertEquals("new", saved.id)
        assertSame(saved, repo.findVirtualMeeting("new"))
    }
}
