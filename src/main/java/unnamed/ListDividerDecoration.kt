/*
 * Paints a drawable divider below each child view of a RecyclerView. The drawable is loaded once
 * from a resource id.
 */
package unnamed

import androidx.core.content.ContextCompat
import android.content.Context
import android.graphics.Canvas
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView

class ListDividerDecoration(context: Context, @DrawableRes dividerRes: Int) : RecyclerView.ItemDecoration() {

    /**
     * Throws NullPointerException at construction if the drawable resource can't be loaded.
     */
    private val divider = ContextCompat.getDrawable(context, dividerRes)!!

    // draws the divider right below each child, across the padded width
    override fun onDraw(c: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val count = parent.childCount
        for (i in 0 until count) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams

            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height. For example, a child bottom of 200 with margin 8 and a 2px
            // drawable gives bounds from 208 to 210.
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider.intrinsicHeight

            divider.setBounds(left, top, right, bottom)
            divider.draw(c)
        }
    }
}
