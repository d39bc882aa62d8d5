/*
 * Builds a list row in code that shows a time label and a detail label side by side, with a thin
 * gray divider below them. The child views are created lazily the first time init adds them. Their
 * layout params come from companion-held instances that all cells reuse. setData fills the texts,
 * sets whether the divider shows and sets the click action for each bind.
 */
package com.welsanor.virtualmeeting.ui.list

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.welsanor.virtualmeeting.R
import androidx.core.content.ContextCompat
import unnamed.DensityUtils
import unnamed.ViewTintUtils
import unnamed.setBottomPadding
import unnamed.setLeftPadding
import unnamed.setRightPadding
import unnamed.setTextSizeRes
import unnamed.shade

class VirtualMeetingCell(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * A single line, aligned to the end and vertically centered, with right padding so it stays
     * apart from the detail text.
     */
    private val timeTextView by lazy {
        AppCompatTextView(context).apply {
            maxLines = 1
            setTextSizeRes(R.dimen.list_virtual_meeting_time_text_size)
            layoutParams = getWrapParams(context)
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setRightPadding(30)
            ViewTintUtils.setTextColor(this, ContextCompat.getColor(context, R.color.blue))
        }
    }
    /**
     * Width 0 with weight 1 makes the detail text take the width left over after the time label.
     */
    private val detailTextView by lazy {
        AppCompatTextView(context).apply {
            layoutParams = getWeightParams(context)
            setTextSizeRes(R.dimen.list_virtual_meeting_detail_text_size)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setLeftPadding(30)
        }
    }
    private val dividerView by lazy {
        View(context).apply {
            layoutParams = getDividerParams(context)
            setBackgroundColor(Color.GRAY.shade(70))
        }
    }

    /**
     * The same padding value is used as the cell's top padding and the inner row's bottom padding.
     * The cell also has a wide left inset and no right or bottom padding.
     */
    init {
        layoutParams = frameParams
        orientation = VERTICAL
        val padding = DensityUtils.dpToPx(13f, context).toInt()
        setPadding(DensityUtils.dpToPx(40f, context).toInt(), padding, 0, 0)
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            setBottomPadding(padding)
            addView(timeTextView)
            addView(detailTextView)
        })
        addView(dividerView)
    }

    fun setData(time: String, detail: String, isLast: Boolean = false, onClickListener: () -> Unit) {
        timeTextView.text = time
        detailTextView.text = detail
        // INVISIBLE keeps the divider's height, so rows keep the same height whether or not they
        // are last.
        dividerView.visibility = if (isLast) View.VISIBLE else View.INVISIBLE
        // Each call replaces the earlier listener, so a cell bound again runs only the newest
        // action.
        setOnClickListener { onClickListener() }
    }

    companion object {
        // Layout params are created once and shared by all cells
        private var weightParams: LinearLayout.LayoutParams? = null
        private var dividerParams: LinearLayout.LayoutParams? = null
        private var wrapParams: LinearLayout.LayoutParams? = null

        private val frameParams by lazy { FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) }

        /**
         * Returns the cached params or builds them and stores them, so later cells share the first
         * instance.
         */
        private fun getWeightParams(context: Context) = weightParams ?: LinearLayout.LayoutParams(0, WRAP_CONTENT).apply {
            weight = 1f
            weightParams = this
        }

        /**
         * The divider height is computed with the context of the first cell that asks for it, and
         * that height is kept for every later cell.
         */
        private fun getDividerParams(context: Context) = dividerParams ?: LinearLayout.LayoutParams(MATCH_PARENT, DensityUtils.dpToPx(1f, context).toInt()).apply {
            dividerParams = this
        }

        private fun getWrapParams(context: Context) = wrapParams ?: LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            wrapParams = this
            gravity = Gravity.CENTER_VERTICAL
        }
    }
}
