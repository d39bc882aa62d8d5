/*
 * Gives the app's dialog fragments one dismiss call that they can make at any point in their life.
 */
package unnamed

import androidx.appcompat.app.AppCompatDialogFragment

/**
 * Base of the app's dialog fragments.
 */
open class BaseDialogFragment : AppCompatDialogFragment() {

    /**
     * Closes the dialog, also after the state was saved; nothing happens once it is gone.
     */
    fun dismissDialog() {
        // isAdded is false before the fragment is attached and after it is removed, so a second
        // call does nothing.
        if (isAdded) {
            dismissAllowingStateLoss()
        }
    }
}
