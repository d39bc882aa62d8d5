/*
 * Receives the tapped view and its adapter position.
 */
package unnamed

import android.view.View

/**
 * Told which item of a list was tapped.
 */
interface OnItemClickListener {
    fun onItemClick(view: View, position: Int)
}
