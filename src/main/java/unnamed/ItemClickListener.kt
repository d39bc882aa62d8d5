/*
 * Callback for a tap on a list row, given the tapped view and the row's position.
 */
package unnamed

import android.view.View

/**
 * Told of a tap on a row of a list.
 */
interface ItemClickListener {
    fun onItemClick(view: View, position: Int)
}
