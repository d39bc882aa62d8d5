/*
 * Decodes a drawable in two passes, first its size only and then at a power-of-two reduction, and
 * scales the result to the exact size asked for.
 */
package unnamed

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Bitmaps decoded to the size they are shown at.
 */
object BitmapUtils {

    /**
     * The drawable resource decoded and scaled to [width] x [height]; null when it is no bitmap.
     */
    @JvmStatic
    fun decodeResource(resources: Resources, id: Int, width: Int, height: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(resources, id, bounds)
        var sample = 1
        // Doubles the sample while halving once more still keeps both sides at or above the
        // target. For 800x600 to 200x150 the sample goes 1, 2, 4, then stops because 800/8=100 is
        // below 200, so it decodes at 200x150.
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2
        }
        val bitmap = BitmapFactory.decodeResource(resources, id, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        // Scales to exactly width x height, so the aspect ratio is not kept.
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}
