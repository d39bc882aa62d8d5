/*
 * Shows a paged alarm history list that is fetched through RestClient and cached in
 * AlarmHistoryRepository under a key built from the profile id plus the missed-only flag, so the
 * all-alarms list and the missed-only list are cached separately. onActivityCreated wires up row
 * clicks, pull-to-refresh, the filter spinner and a local broadcast receiver, then starts the
 * first load. A reload re-fetches every page cached so far and replaces the cache, while scrolling
 * to the end appends the next 10 rows. Each response stores the rows, the total page count and the
 * current page in the repository, and then populateList renders that cached list.
 */
package com.welsanor.frsipmobile.history.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.welsanor.frsipMobile.R
import com.welsanor.frsiplibrary.network.RestClient
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.frsipmobile.activities.MainActivity

import org.json.JSONException
import org.json.JSONObject

import unnamed.AlarmHistory
import unnamed.AlarmHistoryAdapter
import unnamed.AlarmHistoryRepository
import unnamed.BaseFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Alarm History List View.
 */
class AlarmHistoryFragment : BaseFragment() {
    private var historyTypeSpinner: Spinner? = null
    private var alarmAcknowledgeReceiver: AlarmAcknowledgeReceiver? = null
    /**
     * Set when the spinner changes the filter, so that populateList builds a new adapter over the
     * other key's list instead of notifying the adapter for the old filter.
     */
    private var resetAdapter: Boolean = false
    /**
     * Holds the current filter and forms part of every repository key.
     */
    private var missedOnly: Boolean = false

    override val listId: Int
        get() = R.id.alarmHistoryList

    override val colorRes: Int
        get() = R.color.colorPrimary

    override val emptyViewId: Int
        get() = R.id.noAlarmHistory

    override val refreshLayoutId: Int
        get() = R.id.srlAlarmHistory

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_alarm_history, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The row position is passed along with the current filter.
        listView.setOnItemClickListener { parent, view, position, id ->
            val mainActivity = activity as MainActivity
            mainActivity.showAlarmHistoryDetails(position, missedOnly)
        }
        refreshLayout.setOnRefreshListener { reloadHistory(missedOnly) }

        setupSpinner()

        val intentFilter = IntentFilter().apply {
            addAction("X-frSIP-BMS-Alarm")
        }
        alarmAcknowledgeReceiver = AlarmAcknowledgeReceiver()
        // This registration lasts until onDestroyView, which unregisters the receiver and drops
        // the reference.
        LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(alarmAcknowledgeReceiver!!, intentFilter)

        reloadHistory(missedOnly)
    }

    override fun onDestroyView() {
        alarmAcknowledgeReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
        alarmAcknowledgeReceiver = null
        super.onDestroyView()
    }

    override fun onListScrolled(scrollState: Int, firstVisibleItem: Int,
                                visibleItemCount: Int, totalItemCount: Int) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // The flag's text is appended to the profile id, so a profile id of "7" with
            // missedOnly true gives the key "7true".
            val id = Profile.getProfileId(activity) + missedOnly
            // Paging starts only once scrolling has stopped at the end of the list and fewer pages
            // are cached than the server reported.
            if (firstVisibleItem + visibleItemCount == totalItemCount &&
                    AlarmHistoryRepository.getInstance().getPage(id) <
                    AlarmHistoryRepository.getInstance().getTotalPages(id) &&
                    totalItemCount != firstVisibleItem) {
                // With first 0, visible 10, total 10, page 1 and 3 total pages, the next page is
                // fetched. The last check skips the case where nothing is visible.
                fetchPage(missedOnly)
            }
        }
    }

    /**
     * Reloads alarm history list.
     *
     * @param missedOnly Whether to show missed alarms only
     */
    fun reloadHistory(missedOnly: Boolean) {
        // Reloads as many pages as are already cached, and never fewer than one. With 3 cached
        // pages this requests page 3 at offset 0 with max 30, clearing the cache first. On the
        // first load, page 0 becomes 1 with max 10.
        val id = Profile.getProfileId(activity) + missedOnly
        var page = AlarmHistoryRepository.getInstance().getPage(id)
        page = if (page == 0) ++page else page
        fetchHistory(missedOnly, page, 0, page * 10, true)
    }

    private fun fetchHistory(missedOnly: Boolean, page: Int, offset: Int, max: Int, clear: Boolean) {
        // Loading is switched on here, and both callbacks switch it off again.
        setLoading(true)
        val id = Profile.getProfileId(requireContext()) + missedOnly

        // The server gets the bare profile id and the flag, not the combined key.
        RestClient.getAlarmHistory(requireContext(), Profile.getProfileId(requireContext()),
                missedOnly, page, offset, max, object : RestClient.ResponseListener {
            override fun onResponse(response: JSONObject) {
                // The cache is cleared only once a response arrives, so the old rows stay visible
                // while the request is in flight.
                if (clear) {
                    AlarmHistoryRepository.getInstance().clear(id)
                }
                try {
                    val list = response.getJSONArray("list")
                    // Rows are appended to the cached list in place, and the list is then stored
                    // back under the same key.
                    val alarmHistoryList = AlarmHistoryRepository.getInstance().getList(id) as ArrayList<AlarmHistory>
                    for (i in 0 until list.length()) {
                        val item = list.getJSONObject(i)
                        val ahID = item.getString("id")
                        val ahTime = item.getString("time")
                        val alertCode = item.getString("alertCode")
                        val alarmCat = item.getString("category")
                        val opCode = item.getString("operationCode")
                        val ahConfigID = item.getString("alarmConfigID")
                        val ahConfigD = item.getString("alarmDescription")
                        // Only the exact string "1" marks an alarm as missed.
                        val ahMissed = item.getString("missed") == "1"

                        val alarmHistory = AlarmHistory(ahID, ahTime, alertCode,
                                alarmCat, opCode, ahConfigID, ahConfigD, ahMissed)
                        alarmHistoryList.add(alarmHistory)
                    }
                    AlarmHistoryRepository.getInstance().setList(id, alarmHistoryList)
                    AlarmHistoryRepository.getInstance().setTotalPages(id,
                            Math.ceil(response.getInt("count").toDouble() / 10.toDouble()).toInt())
                    // The page recorded is the one requested. For a reload, that keeps the cached
                    // page count unchanged.
                    AlarmHistoryRepository.getInstance().setPage(id, page)
                } catch (e: JSONException) {
                    e.printStackTrace()
                } finally {
                    populateList(missedOnly)
                    setLoading(false)
                }
            }

            override fun onFinished() {
                // always update the list before loading is finished.
                populateList(missedOnly)
                setLoading(false)
            }
        })
    }

    private fun setupSpinner() {
        val historyArrayAdapter = ArrayAdapter<CharSequence>(requireActivity(), R.layout.spinner_title,
                resources.getStringArray(R.array.history_types))
        historyArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        // This lookup needs the fragment's view, which exists by the time onActivityCreated runs.
        historyTypeSpinner = view?.findViewById<Spinner>(R.id.spinHistoryTypes)
        historyTypeSpinner?.let {
            it.adapter = historyArrayAdapter
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?,
                                            position: Int, id: Long) {
                    resetAdapter = true
                    // Position 0 shows all alarms and position 1 shows missed alarms only. Any
                    // other position keeps the previous filter but still resets the adapter and
                    // reloads.
                    when (position) {
                        0 -> {
                            missedOnly = false
                            emptyText.setText(getString(R.string.no_alarm_history))
                        }
                        1 -> {
                            missedOnly = true
                            emptyText.setText(R.string.no_missed_alarm_history)
                        }
                    }
                    reloadHistory(missedOnly)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }
    }

    private fun populateList(missedOnly: Boolean) {
        // Guards against a response that arrives after the fragment has been detached.
        if (!isAdded) {
            return
        }

        val id = Profile.getProfileId(activity) + missedOnly
        val list = AlarmHistoryRepository.getInstance().getList(id) as ArrayList<AlarmHistory>
        if (list.size > 0) {
            // A new adapter is built when the filter has changed or no adapter exists yet.
            // Otherwise the existing adapter is notified that its data changed.
            if (resetAdapter || listView.adapter == null) {
                resetAdapter = false
                listView.adapter = AlarmHistoryAdapter(requireActivity(),
                        R.layout.alarm_history_listview_child_layout, list)
            } else {
                (listView.adapter as AlarmHistoryAdapter).notifyDataSetChanged()
            }
            showList()
        } else {
            // The empty view shows whatever text the spinner set last.
            showEmpty()
        }
    }

    private fun fetchPage(missedOnly: Boolean) {
        val id = Profile.getProfileId(activity) + missedOnly
        // Requests the page after the cached one, starting at the number of cached rows, so 20
        // cached rows on page 2 give page 3, offset 20, max 10, appended without clearing.
        fetchHistory(missedOnly,
                AlarmHistoryRepository.getInstance().getPage(id) + 1,
                AlarmHistoryRepository.getInstance().getList(id).size, 10, false)
    }

    /**
     * Reloads the alarm history when an alarm broadcast is received.
     */
    inner class AlarmAcknowledgeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Every broadcast with the registered action reloads the history and keeps the number
            // of cached pages.
            reloadHistory(missedOnly)
        }
    }
}
