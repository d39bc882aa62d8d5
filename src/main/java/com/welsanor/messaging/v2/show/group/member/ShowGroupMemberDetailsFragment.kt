/*
 * Shows a group's members in a bottom sheet and lets the user pick one to mention. Its data comes
 * from the MessageListViewModel scoped to the activity, so the sheet and its host share one
 * instance. Each change to filteredParticipants resizes the list and refreshes the adapter. A tap
 * inserts that member's display name as a mention in MessageListActivity and hides the activity's
 * member list container.
 */
package com.welsanor.messaging.v2.show.group.member

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.messaging.v2.message.list.MessageListViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import unnamed.Logger
import unnamed.ViewModelFactoryProvider

class ShowGroupMemberDetailsFragment : BottomSheetDialogFragment(), GroupMemberAdapter.OnItemClickListener  {
    companion object

    val viewModel: MessageListViewModel by activityViewModels { createViewModelFactory() }

    /**
     * The factory is built lazily on first access of viewModel, in onViewCreated; the !! throws if
     * the fragment has no activity then.
     */
    private fun createViewModelFactory() = ViewModelFactoryProvider.getFactory(activity?.application!!)

    private lateinit var mListViewContacts: RecyclerView

    private lateinit var mAdapter: GroupMemberAdapter


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mListViewContacts = view.findViewById(R.id.lvSearch)
        mAdapter = GroupMemberAdapter(requireActivity(), viewModel)
        mAdapter.setOnItemClickListener(this)

        mListViewContacts.adapter = mAdapter
        mListViewContacts.layoutManager = LinearLayoutManager(requireContext())

        // Observed with viewLifecycleOwner so updates stop when the view is destroyed.
        viewModel.filteredParticipants.observe(viewLifecycleOwner) { updateMemberList(it) }
    }

    private fun updateMemberList(memberList: List<ParticipantUser>) {
        Logger.debug("mParticipants size" + memberList.size)
        val heightInPx: Int
        // Exactly one member gets the single-row height; zero or several members get the default
        // height. The list itself is not handed to the adapter, which is only told to refresh.
        if (memberList.size == 1) {
            heightInPx = resources.getDimensionPixelSize(R.dimen.group_member_list_for_tag_height_single)
            mListViewContacts.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightInPx)
        } else {
            heightInPx = resources.getDimensionPixelSize(R.dimen.group_member_list_for_tag_height_default)
            mListViewContacts.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightInPx)
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Requires a MessageListActivity host; a null list value or user inserts an empty string.
     */
    override fun onItemClick(view: View, position: Int) {
        (activity as MessageListActivity).insertMention(viewModel.filteredParticipants.value?.get(position)?.user?.getDisplayName(requireContext()) ?: "")
        (activity as MessageListActivity).groupMemberListFragmentContainer.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_show_group_member, container, false)

}
