package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import com.welsanor.contacts.R

/**
 * Avatars drawn when there is no picture: a coloured circle (behind the initials), the colour
 * chosen by a key (a contact id) so the same contact always has the same colour.
 */
object AvatarHelper {
    @JvmField
    val drawables = Drawables()

    class Drawables {
        private val colors = intArrayOf(R.color.contact_header_1, R.color.contact_header_2,
            R.color.contact_header_3, R.color.contact_header_4, R.color.contact_header_5)

        fun createBackground(context: Context, key: String): Drawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            val palette = this@Drawables.colors
            setColor(ContextCompat.getColor(context, palette[Math.floorMod(key.hashCode(), palette.size)]))
        }
    }
}
