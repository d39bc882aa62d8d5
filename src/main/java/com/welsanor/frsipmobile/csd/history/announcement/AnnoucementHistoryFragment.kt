/*
 * Shows a profile's announcement history in a paged, pull-to-refresh list with an
 * all/unread/missed filter. Announcements live in AlarmHistoryRepository's announcement cache
 * under keys made of the profile id plus a boolean: the "false" key holds everything fetched from
 * AnnouncementApi, and the "true" key holds the missed subset rebuilt after each fetch.
 * fetchAnnouncements merges each response into the cache and then calls updateList to sort, filter
 * and bind it; passing true skips the network and only redraws from the missed key. End-of-list
 * scrolling, pull-to-refresh, the spinner and a local broadcast each trigger a reload or a
 * next-page fetch.
 */
package com.welsanor.frsipmobile.csd.history.announcement

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.welsanor.frsiplibrary.profile.Profile

import welsanor.com.root.R

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList

import kotlin.math.ceil

import org.json.JSONException
import org.json.JSONObject
import org.linphone.RootMainActivity

import unnamed.AnnouncementApi
import unnamed.AlarmHistoryRepository
import unnamed.AnnouncementHistory
import unnamed.AnnouncementHistoryAdapter
import unnamed.BaseFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.Logger

class AnnoucementHistoryFragment : BaseFragment() {
    companion object {
        /**
         * Rows per request; loadAnnouncements multiplies it by the current page so that one
         * request refetches every row loaded so far.
         */
        const val PAGE_SIZE = 15

        @SuppressLint("SimpleDateFormat")
        var dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        /**
         * Returns epoch milliseconds; a string that doesn't match the pattern makes
         * DateFormat.parse throw ParseException rather than return 0.
         */
        fun parseDate(stringDate: String): Long {
            val date = dateFormat.parse(stringDate)
            return date?.time ?: 0L
        }
    }

    var historySpinner: Spinner? = null
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView only when it was
     * initialized.
     */
    lateinit var acknowledgeReceiver: AlarmAcknowledgeReceiver
    /**
     * When true, the next updateList builds a new adapter instead of notifying the old one; the
     * spinner sets it and updateList clears it.
     */
    var reloadNeeded = false
    /**
     * Picks the cache key: true reads the missed subset and never reaches the network, because
     * fetchAnnouncements returns early on true.
     */
    var missedOnly = false
    /**
     * 0 = all, 1 = unread only (filtered in updateList), 2 = missed only, matching the spinner
     * positions.
     */
    var filterMode = 0

    inner class AlarmAcknowledgeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Without a view there is no list to refresh; calls needing a context throw once
                // detached, which the catch below logs.
                if (view != null) {
                    loadAnnouncements(missedOnly)
                }
            } catch (e: Exception) {
                Logger.warn("Fragment probably detached: $e")
            }
        }
    }

    override val listId: Int
        get() = R.id.alarmHistoryList

    override val colorRes: Int
        get() = R.color.colorPrimary

    override val emptyViewId: Int
        get() = R.id.noAlarmHistory

    override val refreshLayoutId: Int
        get() = R.id.srlAlarmHistory

    override fun onListScrolled(scrollState: Int, visibleItemPos: Int, total: Int, counter: Int) {
        // The list counts as scrolled to the end when visibleItemPos + total == counter, e.g. 10 +
        // 5 == 15.
        if (scrollState == SCROLL_STATE_IDLE) {
            var cacheKey = Profile.getProfileId(activity) + missedOnly
            // More is fetched only when scrolling has stopped at the end of the list and the cache
            // reports pages left.
            if (visibleItemPos + total == counter && AlarmHistoryRepository.getAnnouncementCache().getPage(cacheKey) < AlarmHistoryRepository.getAnnouncementCache().getTotalPages(cacheKey)) {
                // Load more barang
                if (counter != visibleItemPos) {
                    // The inner test fails only when total is zero, since visibleItemPos + total
                    // == counter == visibleItemPos, so no page is fetched when no rows are
                    // visible.
                    loadMore(missedOnly)
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Position indexes the adapter's current list, so the activity also gets missedOnly to
        // find the matching item.
        listView.setOnItemClickListener { _, _, position, _ ->
            (activity as RootMainActivity).showAnnouncementDetail(position, missedOnly)
        }
        // Pull-to-refresh reloads the current pages for the active filter without advancing the
        // page.
        refreshLayout.setOnRefreshListener { loadAnnouncements(missedOnly) }
        setupSpinner()
        val intentFilter = IntentFilter().apply {
            addAction("X-frSIP-Announcement")
        }
        acknowledgeReceiver = AlarmAcknowledgeReceiver()
        // Each local "X-frSIP-Announcement" broadcast reloads the list through
        // AlarmAcknowledgeReceiver.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(acknowledgeReceiver, intentFilter)

        // reloadNeeded is still false here unless the spinner has already fired, so this first
        // load fetches from the network.
        loadAnnouncements(reloadNeeded)
    }

    fun loadAnnouncements(reload: Boolean) {
        val cacheKey = Profile.getProfileId(activity) + reload
        val currentPage = AlarmHistoryRepository.getAnnouncementCache().getPage(cacheKey)
        // Page 0 (nothing cached yet) becomes page 1 with size 15; with page 3 cached it requests
        // page 3 at offset 0 with size 45, refreshing all loaded rows in one call.
        fetchAnnouncements(reload, if (currentPage == 0) currentPage + 1 else currentPage, 0, PAGE_SIZE * (if (currentPage == 0) currentPage + 1 else currentPage), true)
    }

    fun fetchAnnouncements(reload: Boolean, page: Int, offset: Int, pageSize: Int, clearNofitication: Boolean) {
        // A true key means the missed subset, which is only ever built from fetched data, so it
        // just redraws from cache.
        if (reload) {
            updateList(reload)
            return
        }
        setLoading(true)
        val cacheKey = Profile.getProfileId(requireContext()) + reload
        AnnouncementApi.fetch(requireContext(), Profile.getProfileId(requireContext()), reload, page, offset, pageSize, object : AnnouncementApi.ResponseListener {
            override fun onSuccess(response: JSONObject) {
                // The response may arrive after the view is gone; touching views or
                // requireActivity then would fail, so it stops here.
                var fragment = view
                if (fragment == null) {
                    Logger.debug("Fragment detached ")
                    return
                }
                Logger.debug("announcement: $response")

                // Only loadAnnouncements asks for this; loadMore passes false so paging doesn't
                // clear notifications.
                if(clearNofitication){
                    AnnouncementApi.clearNotifications(requireActivity() as RootMainActivity)
                }

                try {
                    var list = response.getJSONArray("list")
                    // The cached list is changed in place and then written back, so rows from
                    // earlier pages stay.
                    var annoucements = AlarmHistoryRepository.getAnnouncementCache().getAnnouncements(cacheKey) as ArrayList<AnnouncementHistory>
                    for (i in 0 until list.length()) {
                        var jsonObject = list.getJSONObject(i)
                        Logger.debug("jsonObject: $jsonObject")
                        val `announcement_id` = jsonObject.getString("id")
                        val `time` = jsonObject.getString("time")
                        val `title` = jsonObject.getString("title")
                        val `content` = jsonObject.getString("content")
                        val `firstname` = if (jsonObject.has("firstname")) jsonObject.getString("firstname") else ""
                        val `lastname` = if (jsonObject.has("lastname")) jsonObject.getString("lastname") else ""
                        val `sender` = jsonObject.getString("sender")
                        val `missed` = jsonObject.getString("missed") == "1"

                        // Rows are matched by id: new ones are appended, known ones get fresh
                        // time, title, content, missed and sender, while firstname and lastname
                        // keep their first values.
                        var existed = findAnnouncementById(announcement_id, cacheKey)
                        if (existed == null) {
                            annoucements.add(AnnouncementHistory(announcement_id, time, title, content, missed, sender, missed, firstname, lastname))
                        } else {
                            existed.apply {
                                this.time = time
                                this.title = title
                                this.content = content
                                this.missed = missed
                                this.senderId = sender
                            }
                        }
                    }
                    AlarmHistoryRepository.getAnnouncementCache().setList(cacheKey, annoucements)
                    // The missed filter redraws from the "true" key: the missed ones of this list.
                    AlarmHistoryRepository.getAnnouncementCache().setList(Profile.getProfileId(requireContext()) + true, annoucements.filter { it.missed })
                    // Page count rounds up, e.g. a count of 23 gives ceil(2.3) = 3.
                    var totalPage = ceil(response.getInt("count") / 10.0).toInt()
                    AlarmHistoryRepository.getAnnouncementCache().setTotalPages(cacheKey, totalPage)
                    // Storing the requested page lets loadMore ask for the following one and
                    // onListScrolled compare it with the total.
                    AlarmHistoryRepository.getAnnouncementCache().setPage(cacheKey, page)
                    Logger.debug("Announcement Loaded success")
                    setLoading(false)
                } catch (e: JSONException) {
                    Logger.error(e)
                } finally {
                    Logger.debug("Announcement Loaded failed exception")
                    updateList(reload)
                    setLoading(false)
                }
            }

            // On failure the list is redrawn from whatever the cache already holds.
            override fun onFailure() {
                Logger.debug("Announcement Loaded failed")
                updateList(reload)
                setLoading(false)
            }
        })
    }

    fun loadMore(reload: Boolean) {
        val cacheKey = Profile.getProfileId(activity) + reload
        // Asks for the next page at an offset equal to the cached row count, e.g. after page 1
        // with 15 rows it requests page 2 at offset 15.
        fetchAnnouncements(reload, AlarmHistoryRepository.getAnnouncementCache().getPage(cacheKey) + 1, AlarmHistoryRepository.getAnnouncementCache().getAnnouncements(cacheKey).size, PAGE_SIZE, false)
    }

    private fun findAnnouncementById(annoucementId: String, cacheKey: String): AnnouncementHistory? {
        // Linear search over the cached list, called once per received row.
        val annoucements = AlarmHistoryRepository.getAnnouncementCache().getAnnouncements(cacheKey) as ArrayList<AnnouncementHistory>
        for (announcement in annoucements) {
            if (announcement.id == annoucementId) {
                return announcement
            }
        }
        return null
    }

    /**
     * Sets up the history filter spinner
     */
    private fun setupSpinner() {
        val spinAdapter = ArrayAdapter<String>(requireActivity(), R.layout.spinner_title, resources.getStringArray(R.array.annoucement_filter_options))

        spinAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        // Looked up from the fragment's view, so this must run after onCreateView; with no view
        // the spinner stays null and no filter works.
        historySpinner = view?.findViewById<Spinner>(R.id.spinHistoryTypes)
        historySpinner?.apply {
            adapter = spinAdapter
            onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                        parent: android.widget.AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                ) {
                    // Each selection swaps in a new adapter on the next updateList, since the
                    // filtered list differs.
                    reloadNeeded = true
                    when (position) {
                        0 -> {
                            missedOnly = false
                            emptyText.text = getString(R.string.no_alarm_history)
                            filterMode = 0
                            // Only the all filter refetches; unread and missed redraw from cache.
                            loadAnnouncements(missedOnly)
                        }
                        1 -> {
                            missedOnly = false
                            emptyText.setText(R.string.no_read_annoucement)
                            filterMode = 1
                            // Uses the false key; updateList then keeps only unread rows because
                            // filterMode is 1.
                            updateList(missedOnly)
                        }
                        2 -> {
                            missedOnly = true
                            emptyText.setText(R.string.no_missed_alarm_history)
                            filterMode = 2
                            // Reads the missed subset stored under the true key.
                            updateList(missedOnly)
                        }
                    }
                }

                override fun onNothingSelected(parent: android.widget.AdapterView<*>) {
                }
            }
        }
    }

    fun updateList(reload: Boolean) {
        // Fetch callbacks can finish after the fragment is removed, so updateList does nothing
        // then.
        if (!isAdded) {
            return
        }
        val cacheKey = Profile.getProfileId(activity) + reload
        var announcements = AlarmHistoryRepository.getAnnouncementCache().getAnnouncements(cacheKey) as ArrayList<AnnouncementHistory>
        if (announcements.size > 1) {
            // Sorts the cached list itself, newest first, so an adapter already bound to it sees
            // the new order on notifyDataSetChanged.
            announcements.sortWith(DateComparator())
        }
        Logger.debug("ALL annoucement count: " + announcements.size)
        if (filterMode == 1) {
            val announcementsNew = arrayListOf<AnnouncementHistory>()
            for (announc in announcements) {
                if (!announc.read) {
                    announcementsNew.add(announc)
                }
            }
            announcements = announcementsNew
        }

        Logger.debug("Read annoucement count: " + announcements.size)
        if (announcements.isNotEmpty()) {
            var adapter = listView.adapter
            // The unread filter always builds a new list object, so the old adapter can't be
            // reused and a new one is made.
            if (reloadNeeded || adapter == null || filterMode == 1) {
                reloadNeeded = false
                listView.adapter = AnnouncementHistoryAdapter(requireActivity(), R.layout.announcement_history_listview_child_layout, announcements)
            } else {
                (adapter as AnnouncementHistoryAdapter).notifyDataSetChanged()
            }
            showList()
        } else {
            // An empty result, including an unread filter that removes everything, shows the empty
            // view with the text the spinner set.
            showEmpty()
        }
    }

    /**
     * Local class to help sort
     */
    class DateComparator : Comparator<AnnouncementHistory> {
        override fun compare(o1: AnnouncementHistory?, o2: AnnouncementHistory?): Int {
            // Compares o2 before o1, giving descending time order; a null element makes the !!
            // throw NullPointerException.
            return compareValues(parseDate(o2!!.time), parseDate(o1!!.time))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout must contain the ids named by the overrides above and the spinner id used in
        // setupSpinner.
        return inflater.inflate(R.layout.fragment_alarm_history, container, false)
    }

    override fun onDestroyView() {
        // onActivityCreated may not have run before the view is destroyed, and unregistering an
        // unset lateinit would throw.
        if (::acknowledgeReceiver.isInitialized) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(acknowledgeReceiver)
        }
        super.onDestroyView()
    }
}
