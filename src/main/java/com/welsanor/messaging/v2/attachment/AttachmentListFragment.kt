/*
 * Shows every attachment from the shared view model in a three-column grid. When its view is
 * created it reports -2 to the view model as the selection, sets up the grid, and then observes
 * mediaItems. The first list creates the adapter and scrolls to the last cell, and later lists
 * swap in the new data and refresh. Tapping a cell sends its index to selectIndex.
 */
package com.welsanor.messaging.v2.attachment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails
import unnamed.AttachmentAdapter
import unnamed.ImageLoader
import unnamed.MessageMediaViewModel
import unnamed.OnItemClickListener

/**
 * This fragment is used to display messages that contain attachment in a grid form.
 */
class AttachmentListFragment : Fragment(R.layout.fragment_attachment_list) {
    private val viewModel: MessageMediaViewModel by activityViewModels()

    private lateinit var attachmentList: RecyclerView

    private fun observeAttachments() {
        // Uses the fragment's view lifecycle as owner, so the observer ends with the view.
        viewModel.mediaItems.observe(viewLifecycleOwner) { updateAdapter(it) }
    }

    private fun updateAdapter(list: List<MessageDetails>) {
        // create the adapter
        if (attachmentList.adapter == null) {
            val imageLoader = ImageLoader(requireContext())
            val attachmentAdapter = AttachmentAdapter(requireContext(), imageLoader, list)
            attachmentAdapter.setOnItemClickListener(ItemClickListener(this))
            attachmentList.adapter = attachmentAdapter
            // The grid opens at the last cell of the first list received.
            attachmentList.scrollToPosition(list.size - 1)
        } else {
            (attachmentList.adapter as AttachmentAdapter).messages = list
            attachmentList.adapter?.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // -2 marks that the list of all attachments is shown
        viewModel.onMediaSelected(-2)
        initRecyclerView(view)
        observeAttachments()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initRecyclerView(view: View) {
        attachmentList = view.findViewById(R.id.rv_attachment_list)
        // The span count of 3 gives three cells per row.
        val layoutManager = GridLayoutManager(requireActivity(), 3)
        attachmentList.layoutManager = layoutManager
    }

    /**
     * The listener holds the fragment to reach its view model and passes the adapter position
     * straight to selectIndex.
     */
    internal class ItemClickListener(private val attachmentListFragment: AttachmentListFragment) : OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            attachmentListFragment.viewModel.selectIndex(position)
        }
    }
}
