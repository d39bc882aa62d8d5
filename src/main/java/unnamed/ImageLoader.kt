package unnamed

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Loads image files into views (scaled down to a square thumbnail) through Picasso; everything a
 * loader started can be cancelled at once with release().
 */
class ImageLoader(context: Context) {

    private val picasso = Picasso.with(context.applicationContext)
    private val tag = Any()

    /**
     * Shows the image at path in the view, cropped to a size x size square (pixels).
     */
    fun load(path: String?, target: ImageView, size: Int) {
        if (path.isNullOrEmpty()) {
            target.setImageDrawable(null)
            return
        }
        picasso.load(File(path)).resize(size, size).centerCrop().tag(tag).into(target)
    }

    /**
     * Reads the image at path again (it changed), so the next load shows it as it is now.
     */
    fun load(path: String?) {
        if (path.isNullOrEmpty()) {
            return
        }
        picasso.invalidate(File(path))
        picasso.load(File(path)).tag(tag).fetch()
    }

    fun release() {
        picasso.cancelTag(tag)
    }
}
