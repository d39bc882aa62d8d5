/*
 * Turns a colour resource id into a colour int through ContextCompat, for Kotlin and Java callers.
 */
package unnamed

import android.content.Context
import androidx.core.content.ContextCompat

/**
 * Colours of the app's resources.
 */
object ColorUtils {
    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
}
