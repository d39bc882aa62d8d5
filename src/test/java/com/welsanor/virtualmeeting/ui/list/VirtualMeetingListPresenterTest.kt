/*
 * Drives VirtualMeetingListPresenter with an in-memory repository wrapped around a fixed remote,
 * and records what it shows in a fake view. Each call to the presenter is followed by idling the
 * main looper, because results reach the view there. The test covers the default ongoing list,
 * filtering by keyword, a filter with no match and a switch to expired meetings.
 */
package com.welsanor.virtualmeeting.ui.list

import android.app.Application
import android.os.Looper
import com.welsanor.virtualmeeting.data.model.CallType
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import com.welsanor.virtualmeeting.data.source.RepoInMemory
import com.welsanor.virtualmeeting.data.source.VirtualMeetingDataSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.CallTo
import unnamed.VirtualMeetingListView
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class VirtualMeetingListPresenterTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val hour = 3_600_000L

    /**
     * Every meeting starts one hour before it stops, so stopsInHours -1 means it ended an hour
     * ago.
     */
    private fun meeting(id: String, title: String, stopsInHours: Long) = VirtualMeeting(
        id = id, title = title, startTimeDate = Date(System.currentTimeMillis() + (stopsInHours - 1) * hour),
        stopTimeDate = Date(System.currentTimeMillis() + stopsInHours * hour), callType = CallType.MY_EXTENSION)

    /** The server: three meetings, one of them over. */
    private val remote = object : VirtualMeetingDataSource {
        // Retro stopped an hour ago and is the only meeting over.
        val meetings = arrayListOf(meeting("1", "Sprint planning", 2), meeting("2", "Budget review", 5), meeting("3", "Retro", -1))
        override suspend fun virtualMeetingList(offset: Int, limit: Int, keyword: String?, type: VirtualMeetingType?, value: Int?) = meetings
        override suspend fun virtualMeetingDelete(ids: List<String>, flag: Boolean?) = ids.map { it to true }
        // An empty CallTo is enough, because the list never looks up call targets.
        override suspend fun fetchStatus(): CallTo = CallTo(androidx.collection.ArrayMap(), LinkedHashMap())
        override suspend fun hasVirtualMeeting(id: String) = false
        override suspend fun saveVirtualMeeting(virtualMeeting: VirtualMeeting) = virtualMeeting
        override suspend fun updateVirtualMeeting(virtualMeeting: VirtualMeeting) = virtualMeeting
        override suspend fun virtualMeetingGet(id: String, flag: Boolean, value: Int?) = meetings.first { it.id == id }
        override suspend fun virtualMeetingListByType(keyword: String?, type: VirtualMeetingType?) = emptyList<VirtualMeeting>()
    }

    /** What the list screen shows. */
    private class ScreenView(val app: Application) : VirtualMeetingListView {
        var shown: List<String>? = null
        var noResultsFor: String? = null
        var empty = false
        var spinning = false
        override fun attachPresenter(presenter: VirtualMeetingListContract) {}
        override fun isViewActive() = true
        override fun getString(resId: Int): String = app.getString(resId)
        override fun setLoading(loading: Boolean) { spinning = loading }
        override fun setSearchEnabled(enabled: Boolean) {}
        /**
         * Showing meetings clears both the no-results and the empty state, so each field reflects
         * only the last call.
         */
        override fun showMeetings(meetings: List<VirtualMeeting>) { shown = meetings.map { it.title!! }; noResultsFor = null; empty = false }
        override fun showEmptyState() { empty = true; shown = null }
        override fun showNoSearchResults(searchKey: String) { noResultsFor = searchKey; shown = null }
        /**
         * Throwing turns any error the presenter reports into a test failure.
         */
        override fun showError(message: String) { throw AssertionError(message) }
    }

    @Test
    fun theListShowsTheOngoingMeetingsAndASearchWithoutMatchSaysSo() {
        val view = ScreenView(app)
        // The presenter reads through RepoInMemory, so the remote list is fetched once and then
        // filtered from the cache.
        val presenter = VirtualMeetingListPresenter(app, RepoInMemory(remote), view, null)

        presenter.loadVirtualMeetings(false)
        shadowOf(Looper.getMainLooper()).idle()
        // Ongoing meetings are ordered by start: Sprint planning starts in 1 hour and Budget
        // review in 4, and Retro is left out.
        assertEquals(listOf("Sprint planning", "Budget review"), view.shown)
        assertEquals(false, view.spinning)

        presenter.filterVirtualMeetings("budget")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Budget review"), view.shown)

        presenter.filterVirtualMeetings("lunch")
        shadowOf(Looper.getMainLooper()).idle()
        // With nothing matching "lunch", the view is told the search key instead of getting an
        // empty list.
        assertEquals("lunch", view.noResultsFor)

        // The empty filter is set first so that the expired list is not narrowed by the earlier
        // keyword.
        presenter.filterVirtualMeetings("")
        presenter.loadVirtualMeetingsByType(VirtualMeetingType.EXPIRED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Retro"), view.shown)
    }
}
