/*
 * Draws a drawable divider between RecyclerView rows, spanning the list's width inside its
 * horizontal padding.
 */
package unnamed

import androidx.core.content.ContextCompat
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R

class DrawableDividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val divider: Drawable

    init {
        // The !! makes construction throw if the divider drawable cannot be loaded.
        divider = ContextCompat.getDrawable(context, R.drawable.divider)!!
    }

    // Draws the divider below every child except the last one
    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val childCount = parent.childCount
        // With zero or one child the range is empty and nothing is drawn.
        for (i in 0 until childCount - 1) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider.intrinsicHeight
            divider.setBounds(left, top, right, bottom)
            divider.draw(canvas)
        }
    }
}
