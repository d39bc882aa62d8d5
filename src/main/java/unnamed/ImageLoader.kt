package unnamed

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Shows pictures kept on the device in image views, scaled down to the size shown.
 */
class ImageLoader(private val context: Context) {

    /** Shows the picture at [path] cropped to a square of [size] pixels; nothing for no path. */
    fun load(path: String?, imageView: ImageView, size: Int) {
        if (path.isNullOrEmpty()) {
            imageView.setImageDrawable(null)
            return
        }
        Picasso.with(context).load(File(path)).resize(size, size).centerCrop().into(imageView)
    }
}
