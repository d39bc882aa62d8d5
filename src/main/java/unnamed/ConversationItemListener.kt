/*
 * Implementers get the row view together with its position for both kinds of tap.
 */
package unnamed

import android.view.View

/**
 * Taps on the rows of a list of conversations.
 */
interface ConversationItemListener {
    fun onItemClick(view: View, position: Int)

    fun onItemLongClick(view: View, position: Int)
}
