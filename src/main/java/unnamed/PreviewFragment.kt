/*
 * Holds one image path given through newInstance and draws that file with Picasso once the view
 * exists. Rotating, or receiving a cropped bitmap, writes the file on a background thread through
 * save. save then posts onSaved to the view's thread, which redraws and asks PreviewImageActivity
 * to refresh the same path. The ImageView reference lives only between onViewCreated and
 * onDestroyView, so work that ends after the view is gone neither draws nor posts.
 */
package unnamed

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.welsanor.imagechooser.R
import com.welsanor.imagechooser.activity.PreviewImageActivity
import java.io.File
import java.io.FileOutputStream

/**
 * One page of the image preview: shows an image file, and turns it (rotate) or takes the
 * cropper's result into it, writing the file anew.
 */
class PreviewFragment : Fragment() {

    /**
     * requireArguments throws if the fragment has no arguments, so instances come from
     * newInstance.
     */
    private val path: String by lazy { requireArguments().getString(ARG_PATH).orEmpty() }
    private var imageView: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_preview_image, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageView = view.findViewById(R.id.ivPreview)
        show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        imageView = null
    }

    private fun show() {
        val target = imageView ?: return
        // NO_CACHE makes Picasso skip its memory cache, so a file rewritten by save is read again
        // instead of the earlier bitmap being shown.
        Picasso.with(target.context).load(File(path)).memoryPolicy(MemoryPolicy.NO_CACHE).fit().centerInside().into(target)
    }

    /**
     * Turns the image a quarter to the right and saves it over its file.
     */
    fun rotate() {
        Thread {
            val bitmap = BitmapFactory.decodeFile(path)
            if (bitmap == null) {
                Logger.error("rotate: %s is no image", path)
                return@Thread
            }
            // A 90-degree turn swaps the sides, so a 4000×3000 image comes out 3000×4000. The true
            // argument asks for filtering while transforming.
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(90f) }, true)
            save(rotated)
        }.start()
    }

    /**
     * The cropper wrote the cropped image to the file's uri, or handed it back in the result.
     */
    fun onImageCropped(data: Intent?, uri: Uri?) {
        val bitmap = data?.extras?.get("data") as? Bitmap
        if (bitmap != null) {
            Thread { save(bitmap) }.start()
        } else {
            Logger.debug("cropped into %s", uri)
            onSaved()
        }
    }

    private fun save(bitmap: Bitmap) {
        try {
            FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: Exception) {
            Logger.error(e, "unable to save %s", path)
        }
        // Posted even when writing failed, so the view reloads whatever the file now holds. With
        // no view, nothing is posted.
        imageView?.post { onSaved() }
    }

    private fun onSaved() {
        show()
        (activity as? PreviewImageActivity)?.refreshImage(path)
    }

    companion object {
        private const val ARG_PATH = "path"

        @JvmStatic
        fun newInstance(path: String): PreviewFragment =
            PreviewFragment().apply { arguments = Bundle().apply { putString(ARG_PATH, path) } }
    }
}
