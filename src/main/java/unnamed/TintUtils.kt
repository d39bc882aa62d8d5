/*
 * Tints a view's background with one colour in every state, through ViewCompat rather than the
 * view directly.
 */
package unnamed

import android.content.res.ColorStateList
import android.view.View
import androidx.core.view.ViewCompat

/**
 * Tints of views.
 */
object TintUtils {
    /** Tints the view's background with the colour. */
    @JvmStatic
    fun setBackgroundTint(view: View, color: Int) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
    }
}
