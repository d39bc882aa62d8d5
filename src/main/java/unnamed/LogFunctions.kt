/*
 * Kotlin shorthands: two log calls that hand the message to Logger with no format arguments, so a
 * % in it is kept as written, and a color lookup through ContextCompat.
 */
package unnamed

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun logDebug(message: String) = Logger.debug(message)

fun logError(message: String) = Logger.error(message)

fun Context.getColorCompat(@ColorRes res: Int): Int = ContextCompat.getColor(this, res)
