/*
 * Kotlin extensions that set view padding and text size in pixels, and darken a packed ARGB colour
 * int.
 */
package unnamed

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.DimenRes

/** The same padding, in pixels, on all four sides. */
fun View.setPaddingAll(padding: Int) = setPadding(padding, padding, padding, padding)

/** Changes the left padding (pixels) only. */
fun View.setLeftPadding(padding: Int) = setPadding(padding, paddingTop, paddingRight, paddingBottom)

/** Changes the right padding (pixels) only. */
fun View.setRightPadding(padding: Int) = setPadding(paddingLeft, paddingTop, padding, paddingBottom)

/** Changes the bottom padding (pixels) only. */
fun View.setBottomPadding(padding: Int) = setPadding(paddingLeft, paddingTop, paddingRight, padding)

/** Text size from a dimension resource. */
fun TextView.setTextSizeRes(@DimenRes res: Int) =
    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(res))

/**
 * This colour made darker: percent 0 keeps it, 100 gives black; alpha is kept.
 */
fun Int.shade(percent: Int): Int {
    // Clamps percent to 0..100 and turns it into the share of each channel that is kept. For
    // 0xFF804020 at 25, keep is 0.75, so red 128 becomes 96, green 64 becomes 48 and blue 32
    // becomes 24, while alpha stays 255; 150 clamps to 100 and gives black.
    val keep = (100 - percent.coerceIn(0, 100)) / 100f
    // toInt truncates, so each channel rounds down and never rises above its old value.
    return Color.argb(Color.alpha(this), (Color.red(this) * keep).toInt(),
        (Color.green(this) * keep).toInt(), (Color.blue(this) * keep).toInt())
}
