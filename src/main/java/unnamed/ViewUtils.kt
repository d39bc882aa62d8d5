/*
 * Static helpers that show and hide views, format SMS contact numbers and shrink text.
 */
package unnamed

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/**
 * Showing and hiding views of the chat screens.
 */
object ViewUtils {

    @JvmStatic
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View) {
        // GONE rather than INVISIBLE, so the hidden view takes no room in the layout.
        view.visibility = View.GONE
    }

    /** The number of an SMS contact's id ("sms_+1555…"), as shown. */
    @JvmStatic
    fun formatExtension(extension: String?): String = AppSettings.formatPhoneNumber(AppSettings.fromSmsKey(extension))

    /** The smaller type of the compact layout. */
    @JvmStatic
    fun applyCompactStyle(view: TextView, context: Context) {
        // The size is in sp, so the 11 scales with the user's font size setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
    }
}
