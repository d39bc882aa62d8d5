/*
 * Colours a view's background while keeping the shape of any existing drawable.
 */
package unnamed

import android.content.res.ColorStateList
import android.view.View
import androidx.core.view.ViewCompat

/**
 * Colours the view's background: tints it when there is one, else fills it with the colour.
 */
fun View.tint(color: Int) {
    if (background != null) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
    } else {
        // After this the view has a colour background, so a later call takes the tint branch.
        setBackgroundColor(color)
    }
}
