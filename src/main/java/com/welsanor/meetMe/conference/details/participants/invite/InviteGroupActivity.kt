/*
 * Shows a list of conference groups and returns the one the user picks to the calling screen.
 * onCreate sets the layout, then the toolbar, then init, which finds the views and subscribes to
 * the view model's loading, groups and selectedGroup LiveData. A swipe-to-refresh asks the view
 * model to fetch again, and each new list either fills the recycler or shows the placeholder. The
 * adapter is given the view model, and once selectedGroup holds a group with a non-empty id, the
 * activity finishes with RESULT_OK, while the toolbar's navigation button finishes with
 * RESULT_CANCELED.
 */
package com.welsanor.meetMe.conference.details.participants.invite

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.meetMe.R
import unnamed.ConferenceGroup
import unnamed.GroupAdapter
import unnamed.Logger

class InviteGroupActivity : AppCompatActivity() {

    //view model
    val viewModel: InviteGroupViewModel by lazy { createViewModel() }

    //views
    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var placeHolder: LinearLayout
    lateinit var toolbar: Toolbar

    //adapter
    private var groupAdapter: GroupAdapter? = null

    //methods
    private fun createViewModel(): InviteGroupViewModel {
        return InviteGroupViewModel(context = this.application)
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout.
     */
    fun init() {
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The divider uses the layout manager's orientation, which is vertical for a default
        // LinearLayoutManager.
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context,
                (recyclerView.layoutManager as LinearLayoutManager).orientation
            )
        )
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        placeHolder = findViewById(R.id.llPlaceHolder)

        // Observers are tied to this activity's lifecycle, so the load the view model starts in
        // its init reaches the spinner once the activity is started.
        viewModel.loading.observe(this) { updateRefreshing(it) }
        swipeRefreshLayout.setOnRefreshListener {
            refreshGroups()
        }

        viewModel.groups.observe(this) { showGroups(it) }
        viewModel.selectedGroup.observe(this) { onGroupSelected(it) }
    }

    private fun onNavigationClick(view: View) {
        // Returns an empty Intent so the caller gets a cancel with no extras.
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
    }

    private fun updateRefreshing(loading: Boolean) {
        swipeRefreshLayout.isRefreshing = loading
    }

    private fun refreshGroups() {
        viewModel.loadGroups()
    }

    private fun showGroups(items: List<ConferenceGroup>?) {
        Logger.debug("Groups list update")
        // Both a null and an empty list hide the recycler and show the placeholder.
        if (items.isNullOrEmpty()) {
            recyclerView.visibility = View.GONE
            placeHolder.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            placeHolder.visibility = View.GONE
            // A local copy lets the mutable property be smart-cast; the adapter is created from
            // the first non-empty list, and later lists go through update on that same adapter.
            val adapter = groupAdapter
            if (adapter == null) {
                groupAdapter = GroupAdapter(this, items, viewModel)
                recyclerView.adapter = groupAdapter
            } else {
                adapter.update(items)
            }
        }
    }

    private fun onGroupSelected(item: ConferenceGroup?) {
        // A null group or one whose id is "" is ignored, and the screen stays open.
        if (item != null && item.id.isNotEmpty()) {
            Logger.debug("select group finish")
            val intent = Intent()
            // The result carries the group under the extras "id" and "name".
            intent.putExtra("id", item.id)
            intent.putExtra("name", item.name)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_group)
        setupToolbar()
        init()
    }
}
