/*
 * Shows the repository's groups in a list and keeps a toggled selection of them that the hosting
 * activity reads. onActivityCreated finds the list view, resets the selection and calls
 * refreshList. refreshList copies the groups into the shared groups list and attaches the adapter.
 * Each item tap adds the tapped group to selectedGroups or removes it, then redraws the rows.
 */
package com.welsanor.messaging.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.data.Group

import java.util.ArrayList

import unnamed.CollectionUtils
import unnamed.BroadcastGroupAdapter

/**
 * Fragment to show a list of FRSip broadcast lists
 */
class FrsipBroadcastListFragment : Fragment(), AdapterView.OnItemClickListener {

    lateinit var chatsList: ListView

    /**
     * The adapter is given this same list instance, so refreshList clears and refills it in place
     * rather than replacing it.
     */
    var groups = ArrayList<Group>()
        set(value) {
            field = value
        }
        get() = field

    /**
     * The hosting activity reads this list. It is replaced with an empty one on each
     * onActivityCreated.
     */
    var selectedGroups = ArrayList<Group>()
        set(value) {
            field = value
        }
        get() = field

    private var adapter: BroadcastGroupAdapter? = null

    /**
     * Matches by id, not by equality. It returns true on the first selected group with the same
     * id, and false when the selection is empty or the group is null.
     */
    private fun containsGroup(group: Group?): Boolean {
        if (CollectionUtils.isNotEmpty(this.selectedGroups) && group != null) {
            val selectedGroupsList = ArrayList<Group>()

            for (i in this.selectedGroups.indices) {
                var group = this.selectedGroups[i]
                selectedGroupsList.add(group)
            }

            val filteredGroups = selectedGroupsList.filter { it.id == group.id }
            filteredGroups.forEach { return true }
        }
        return false
    }

    /**
     * Unlike containsGroup, this compares with equals. It returns -1 for no match, an empty
     * selection or a null group.
     */
    private fun indexOfGroup(group: Group?): Int {
        if (CollectionUtils.isNotEmpty(this.selectedGroups) && group != null) {
            for (i in this.selectedGroups.indices) {
                if (this.selectedGroups[i] == group) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * The adapter is created on the first call only. Later calls reload groups into the same list,
     * attach the adapter to the current list view and notify it.
     */
    fun refreshList() {
        // The loaded groups are copied before groups is cleared, so the refill does not depend on
        // the list that getGroups returns.
        val loaded = ArrayList(MessageRepository.getInstance(requireContext()).getGroups())
        groups.clear()
        groups.addAll(loaded)
        if (adapter == null) {
            adapter = BroadcastGroupAdapter(requireContext(), groups , this)
            chatsList.adapter = adapter
        } else {
            chatsList.adapter = adapter
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onCreateView, so the inflated view exists. chatsList must be set here
        // before refreshList uses it.
        chatsList = view?.findViewById<View>(R.id.chatsList) as ListView
        chatsList.onItemClickListener = this

        selectedGroups = ArrayList()
        refreshList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_broadcast_list, container, false)
        return view
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val group = adapter?.getItem(position)
        if (group != null) {
            // Tapping toggles the selection. For example, tapping position 2 twice leaves the
            // selection as it was.
            val index = indexOfGroup(group)
            if (index >= 0) {
                selectedGroups.removeAt(index)
            } else {
                selectedGroups.add(group)
            }
        }

        // All rows are redrawn, even when no group was found at the tapped position.
        adapter?.notifyDataSetChanged()
    }
}
