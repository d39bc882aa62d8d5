/*
 * Loads local files through Picasso and tags each request with an object this loader owns, so
 * release cancels this loader's pending requests and leaves other loaders' alone.
 */
package unnamed

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Shows pictures kept on the device in image views, scaled down to the size shown; everything a
 * loader started can be cancelled at once with release().
 */
class ImageLoader(private val context: Context) {

    /**
     * A fresh object for each loader, so two loaders never share a tag.
     */
    private val tag = Any()

    /** Shows the picture at [path] cropped to a square of [size] pixels; nothing for no path. */
    fun load(path: String?, imageView: ImageView, size: Int) {
        if (path.isNullOrEmpty()) {
            imageView.setImageDrawable(null)
            return
        }
        // Resized to size by size and then centre-cropped, so the view gets a square picture.
        Picasso.with(context).load(File(path)).resize(size, size).centerCrop().tag(tag).into(imageView)
    }

    /**
     * Reads the picture at [path] again (it changed), so the next load shows it as it is now.
     */
    fun load(path: String?) {
        if (path.isNullOrEmpty()) {
            return
        }
        // The cached copy is dropped first, and the file is then fetched into the cache, so the
        // next display reads the changed file.
        Picasso.with(context).invalidate(File(path))
        Picasso.with(context).load(File(path)).tag(tag).fetch()
    }

    fun release() {
        Picasso.with(context).cancelTag(tag)
    }
}
