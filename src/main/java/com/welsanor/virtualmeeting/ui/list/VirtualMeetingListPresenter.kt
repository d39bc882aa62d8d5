/*
 * Loads virtual meetings from a data source and shows them in a view. It can filter them by
 * meeting type and optionally by a search key, and it runs on network coroutines whose uncaught
 * failures are shown as errors. The last loaded list, the selected type and the search key are
 * shared state, so filtering, type changes and deletions all work on the same list. The view
 * receives the presenter at construction, and the optional listener is told about clicks and about
 * the start and end of full loads.
 */
package com.welsanor.virtualmeeting.ui.list

import android.content.Context
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import com.welsanor.virtualmeeting.data.source.VirtualMeetingDataSource
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import unnamed.BasePresenter
import unnamed.Logger
import unnamed.VirtualMeetingListView

internal class VirtualMeetingListPresenter(val context: Context,
                                           private val repo: VirtualMeetingDataSource,
                                           private val view: VirtualMeetingListView,
                                           private val listener: Listener?)
    : BasePresenter(), VirtualMeetingListContract{


    /**
     * Each load replaces this list, while deleteVirtualMeeting removes entries from it in place.
     */
    private var meetings: ArrayList<VirtualMeeting> = ArrayList()
    private var type: VirtualMeetingType = VirtualMeetingType.ON_GOING
    private var searchKey: String = ""
    /**
     * Each filter launch captures the value after incrementing and drops its result if a newer
     * filter started meanwhile. For example, keys "a" then "ab" get 1 and 2, and if "a" returns
     * last, 1 != 2, so it is discarded.
     */
    private val filterGeneration = AtomicInteger(0)

    // Network context that reports uncaught failures to the view
    private val exceptionSafeContext = networkContext + CoroutineExceptionHandler { _, exception ->
        Logger.log("networkContext exception were thrown: ${exception::class.java.simpleName}, msg:${exception.message}")
        // The localized prefix is followed by the exception message, or shown alone when the
        // message is null.
        val errorMessage = view.getString(R.string.vm_error_unknown_network_failure) + (exception.message ?: "")
        view.apply {
            showError(errorMessage)
        }
    }

    init {
        // Attaching in init lets the view reach the presenter before any load is requested.
        view.attachPresenter(this)
    }

    override fun onRefresh() {
        view.showEmptyState()
        loadVirtualMeetings()
    }

    override fun filterVirtualMeetings(newSearchKey: String) {
        searchKey = newSearchKey
        val generation = filterGeneration.incrementAndGet()
        if(view.isViewActive()) {
            view.apply {
                setSearchEnabled(searchKey.isEmpty())
                setLoading(true)
            }
        }
        launch(exceptionSafeContext) {
            // fetchStatus runs alongside the list query and is awaited at the end, so this
            // coroutine does not finish before it.
            val callToResult = async { repo.fetchStatus() }
            val result = repo.virtualMeetingListByType(searchKey, type) as ArrayList<VirtualMeeting>
            if (generation != filterGeneration.get()) return@launch
            meetings = result
            if(view.isViewActive()) {
                view.apply {
                    // If there are results, they are shown. If there are none but a key was typed,
                    // a no-results message naming the key is shown. If there are none and the key
                    // is empty, the empty state is shown.
                    if (meetings.isNotEmpty() || newSearchKey.isNotEmpty()) {
                        if (meetings.isNotEmpty())
                            showMeetings(meetings)
                        else
                            showNoSearchResults(newSearchKey)
                    } else {
                        showEmptyState()
                    }
                    setLoading(false)
                }
            }

            callToResult.await()
        }
    }

    override fun loadVirtualMeetingsByType(newType: VirtualMeetingType) {
        this.type = newType
        // While a search key is set, a type change reruns the filter with the new type, so the
        // search stays applied.
        if(searchKey.length > 0) {
            filterVirtualMeetings(searchKey)
            return
        }
        view.setLoading(true)
        launch(exceptionSafeContext) {
            val callToResult = async { repo.fetchStatus() }
            // Offset 0 and a count of Int.MAX_VALUE request the whole list for the type, without a
            // search key.
            meetings = repo.virtualMeetingList(0, Int.MAX_VALUE, null, this@VirtualMeetingListPresenter.type, null) as ArrayList<VirtualMeeting>
            if(view.isViewActive()) {
                view.apply {
                    if (meetings.isNotEmpty()) {
                            showMeetings(meetings)
                    } else {
                        showEmptyState()
                    }
                    setLoading(false)
                }
            }

            callToResult.await()
        }
    }

    override fun onMeetingClicked(meeting: VirtualMeeting) {
        listener?.openMeeting(meeting)
    }

    override fun loadVirtualMeetings(force: Boolean) {
        view.setLoading(true)
        listener?.onLoadingStarted()

        launch(exceptionSafeContext) {
            try {
                if(force) {
                    // A forced reload clears the cache first, so the list comes from the source
                    // rather than stored results.
                    repo.clearCache()
                }
                meetings = repo.virtualMeetingList(0, Int.MAX_VALUE, null, type, null) as ArrayList<VirtualMeeting>
                if (view.isViewActive()) {
                    if (meetings.isNotEmpty()) {
                        view.showMeetings(meetings)
                    } else {
                        view.showEmptyState()
                    }
                }
                listener?.onMeetingsLoaded()
            } finally {
                // The finally block hides the loading state even when the fetch throws, before the
                // exception reaches the handler.
                view.setLoading(false)
            }
        }
    }

    fun deleteVirtualMeeting(ids: Array<String>) {
        launch(exceptionSafeContext) {
            // Only ids reported with a true second value are kept. Each is matched against the
            // current list and removed from it, and the reduced list is then shown.
            repo.virtualMeetingDelete(ids.asList(), null).mapNotNull {
                if(it.second) it.first else null
            }.map {
                id -> meetings.find { it.id == id }
            }.map {
                meetings.remove(it)
            }
            view.showMeetings(meetings)
        }
    }


    /**
     * The listener is nullable, so every call goes through a safe call and is skipped when none
     * was given.
     */
    interface Listener {
        fun openMeeting(meeting: VirtualMeeting)
        fun onMeetingsLoaded()
        fun onLoadingStarted()
    }
}
