/*
 * dpToPx multiplies by the display density (16dp at density 2.0 gives 32px); setTextSizeDimen
 * applies a dimension resource to a TextView.
 */
package unnamed

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import androidx.annotation.DimenRes

object DensityUtils {
    /** Density-independent pixels in pixels on this device. */
    fun dpToPx(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}

/**
 * getDimension already returns pixels, hence COMPLEX_UNIT_PX, which avoids scaling the size twice.
 */
object TextStyleUtils {
    /** Text size from a dimension resource. */
    fun setTextSizeDimen(textView: TextView, @DimenRes res: Int) =
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.resources.getDimension(res))
}
