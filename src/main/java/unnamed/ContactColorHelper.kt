/*
 * Picks a header colour per contact id from a fixed palette, indexed by the id's hash, unless a
 * colour was set for that id. Both maps and all four methods share the object's lock.
 */
package unnamed

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.welsanor.contacts.R

/**
 * The colours of a contact's screen header. Each contact gets one of the header colours by its id,
 * so it keeps the same colour; once its photo is loaded, colours taken from the photo replace
 * them (for as long as the app runs).
 */
object ContactColorHelper {
    private val headerColors = intArrayOf(R.color.contact_header_1, R.color.contact_header_2,
        R.color.contact_header_3, R.color.contact_header_4, R.color.contact_header_5)
    private val primaryColors = HashMap<String, Int>()
    private val secondaryColors = HashMap<String, Int>()

    @JvmStatic
    fun getPrimaryColor(context: Context, id: String): Int = synchronized(this) {
        // floorMod keeps the index in 0..4 even for a negative hashCode: a hash of -7 gives 3,
        // where % would give -2.
        primaryColors[id] ?: ContextCompat.getColor(context, headerColors[Math.floorMod(id.hashCode(), headerColors.size)])
    }

    /** The primary colour darkened, for the status bar. */
    @JvmStatic
    fun getSecondaryColor(context: Context, id: String): Int = synchronized(this) {
        // With no stored value, the fallback is the primary colour (stored or from the palette)
        // blended 20% toward opaque black.
        secondaryColors[id] ?: ColorUtils.blendARGB(getPrimaryColor(context, id), 0xFF000000.toInt(), 0.2f)
    }

    @JvmStatic
    fun setPrimaryColor(id: String, color: Int) = synchronized(this) {
        primaryColors[id] = color
    }

    @JvmStatic
    fun setSecondaryColor(id: String, color: Int) = synchronized(this) {
        // The colour is darkened before it is stored, so getSecondaryColor returns it as is and
        // does not darken it again.
        secondaryColors[id] = ColorUtils.blendARGB(color, 0xFF000000.toInt(), 0.2f)
    }
}
