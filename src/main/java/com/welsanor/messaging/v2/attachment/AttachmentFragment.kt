/*
 * Shows a swipeable pager with one page per MessageDetails in the shared view model's mediaItems.
 * The first list received builds the adapter, installs a page listener and jumps to currentIndex.
 * Later lists replace the adapter's data and notify it. Each page selection is reported back
 * through onMediaSelected, and every page fragment is built with the view model's
 * fileProviderPackage.
 */
package com.welsanor.messaging.v2.attachment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails
import unnamed.MessageMediaViewModel

/**
 * This fragment displays view pager of messages which contain attachments.
 */
class AttachmentFragment : Fragment(R.layout.fragment_attachment) {
    private val viewModel: MessageMediaViewModel by activityViewModels()
    private lateinit var viewPager: ViewPager

    private fun observeAttachments() {
        // Bound to the view's lifecycle, so updates arrive only while the view exists and is
        // started.
        viewModel.mediaItems.observe(viewLifecycleOwner) { updatePager(it) }
    }

    private fun updatePager(list: List<MessageDetails>) {
        // attach the adapter
        if (viewPager.adapter == null) {
            val adapter = AttachmentPagerAdapter(childFragmentManager, list)
            viewPager.adapter = adapter
            viewPager.setOnPageChangeListener(PageChangeListener(this))
            // If currentIndex holds no value, -1 is passed as the item.
            viewPager.currentItem = viewModel.currentIndex.value ?: -1
        } else {
            (viewPager.adapter as AttachmentPagerAdapter).messages = list
            // FragmentPagerAdapter keeps page fragments it has already created, so this refreshes
            // the page count while existing pages keep the message they were built with.
            viewPager.adapter?.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // viewPager is assigned first because updatePager, which the observer calls, reads it.
        initViewPager(view)
        observeAttachments()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun initViewPager(view: View) {
        viewPager = view.findViewById(R.id.view_pager)
    }

    /**
     * Only page selection is forwarded, and the scroll callbacks do nothing. The listener holds
     * the fragment so it can reach the fragment's view model.
     */
    internal class PageChangeListener(private val fragment: AttachmentFragment) : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            fragment.viewModel.onMediaSelected(position)
        }
    }

    private inner class AttachmentPagerAdapter(
      fragmentManager: FragmentManager,
      var messages: List<MessageDetails>
    ) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * The position indexes messages directly, so it must be below messages.size, which
         * getCount reports.
         */
        override fun getItem(position: Int): Fragment {
            return AttachmentPageFragment.newInstance(
              messages[position],
              viewModel.fileProviderPackage,
            )
        }

        override fun getCount(): Int {
            return messages.size
        }
    }
}
