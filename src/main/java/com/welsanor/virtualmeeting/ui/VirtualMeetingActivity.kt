/*
 * Shows the meeting list and forwards every user action to a presenter, which answers through the
 * view methods below. The presenter is built in onCreate and hands itself over through
 * attachPresenter. From then on the tabs choose ongoing or expired meetings, the search field
 * refilters on each edit, and a tapped row goes through the presenter to openMeeting. Results from
 * the meeting screen arrive in onActivityResult and make the list load again.
 */
package com.welsanor.virtualmeeting.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.tabs.TabLayout
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.base.BaseActivity
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import com.welsanor.virtualmeeting.ui.edit.VMEditActivity
import com.welsanor.virtualmeeting.ui.list.VirtualMeetingCell
import com.welsanor.virtualmeeting.ui.list.VirtualMeetingListContract
import com.welsanor.virtualmeeting.ui.list.VirtualMeetingListPresenter
import unnamed.FeatureFlags
import unnamed.MeetingTimeFormatter
import unnamed.RepositoryProvider
import unnamed.VirtualMeetingListView

/**
 * The scheduled meetings: the ongoing or the expired ones, searchable by title; a meeting opens
 * in the meeting screen, and a new one is made there.
 */
class VirtualMeetingActivity : BaseActivity(), VirtualMeetingListView, VirtualMeetingListPresenter.Listener {

    /**
     * Set only in attachPresenter, and reading it earlier throws, so the constructor call in
     * onCreate must attach the presenter before any listener or load below uses it.
     */
    private lateinit var presenter: VirtualMeetingListContract
    private lateinit var list: LinearLayout
    private lateinit var emptyText: TextView
    private lateinit var loading: ProgressBar
    private lateinit var search: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_virtual_meeting)
        list = findViewById(R.id.vm_list)
        emptyText = findViewById(R.id.vm_empty)
        loading = findViewById(R.id.vm_loading)
        search = findViewById(R.id.vm_search)
        // The new presenter is not kept here; the activity reaches it only through the field that
        // attachPresenter sets.
        VirtualMeetingListPresenter(this, RepositoryProvider.provideDataSource(this), this, this)

        val tabs = findViewById<TabLayout>(R.id.vm_tabs)
        tabs.addTab(tabs.newTab().setText(R.string.vm_tab_ongoing))
        tabs.addTab(tabs.newTab().setText(R.string.vm_tab_expired))
        // Added after both tabs, so the selection TabLayout makes when the first tab is added does
        // not reach the presenter; the first load comes from loadVirtualMeetings instead.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Position 0 means ongoing; any other position means expired.
            override fun onTabSelected(tab: TabLayout.Tab) = presenter.loadVirtualMeetingsByType(
                if (tab.position == 0) VirtualMeetingType.ON_GOING else VirtualMeetingType.EXPIRED)

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Reselecting the open tab does not load again.
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Runs on every edit, so each keystroke refilters; a null text counts as an empty key.
        search.doAfterTextChanged { presenter.filterVirtualMeetings(it?.toString() ?: "") }
        findViewById<Button>(R.id.vm_add).apply {
            // The add button is shown only when editing is allowed, and otherwise takes no space.
            visibility = if (FeatureFlags.canEdit(context)) View.VISIBLE else View.GONE
            // Started without an id, unlike openMeeting, which passes the meeting's id.
            setOnClickListener { VMEditActivity.start(this@VirtualMeetingActivity) }
        }
        presenter.loadVirtualMeetings()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A meeting was made, changed or removed: the list comes again from the server.
        if (requestCode == 1002) {
            presenter.loadVirtualMeetings(true)
        }
    }

    override fun attachPresenter(presenter: VirtualMeetingListContract) {
        this.presenter = presenter
    }

    /**
     * False once the screen is finishing or destroyed, so callbacks that arrive after that can
     * tell not to touch the views.
     */
    override fun isViewActive() = !isFinishing && !isDestroyed

    override fun setLoading(loading: Boolean) {
        this.loading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun setSearchEnabled(enabled: Boolean) {
        // Only the tab strip is enabled or disabled here; the search field keeps its state.
        findViewById<View>(R.id.vm_tabs).isEnabled = enabled
    }

    override fun showMeetings(meetings: List<VirtualMeeting>) {
        // The rows are rebuilt in full on each call. An empty list leaves the container empty with
        // no message, because messages come only through showEmptyState and showNoSearchResults.
        list.removeAllViews()
        emptyText.visibility = View.GONE
        meetings.forEachIndexed { index, meeting ->
            list.addView(VirtualMeetingCell(this, null, 0).apply {
                // The last flag is true only for the final row: with three meetings, that is index
                // 2.
                setData(MeetingTimeFormatter.format(meeting.startTimeDate), meeting.title ?: "",
                    index == meetings.size - 1) { presenter.onMeetingClicked(meeting) }
            })
        }
    }

    override fun showEmptyState() = showMessage(getString(R.string.vm_no_meetings))

    override fun showNoSearchResults(searchKey: String) = showMessage(getString(R.string.vm_no_search_results, searchKey))

    /**
     * Clears the rows so the message shows alone in place of the list.
     */
    private fun showMessage(message: String) {
        list.removeAllViews()
        emptyText.text = message
        emptyText.visibility = View.VISIBLE
    }

    override fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun openMeeting(meeting: VirtualMeeting) {
        VMEditActivity.start(this, meeting.id)
    }

    /**
     * The listener callbacks need nothing from this screen.
     */
    override fun onMeetingsLoaded() {}

    override fun onLoadingStarted() {}
}
