/*
 * Runs one picture choice in two halves. choose launches the camera or the picker for this
 * instance's request code. The host screen later passes the result to submit, which resolves a
 * file and hands it to the listener. For the camera, choose creates and remembers the target file,
 * so submit must run on the same instance. For the gallery, the picked content is copied into the
 * folder. Failures reach the listener, not the caller.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Lets the user take a picture with the camera ([requestCode] [TAKE_PICTURE]) or pick one from the
 * gallery ([PICK_PICTURE]) and keeps it in [folder]: [choose] starts the app that does it, the
 * screen hands its result to [submit], and the listener gets the picture.
 */
class ImageChooserManager(
    private val activity: Activity,
    private val requestCode: Int,
    private val folder: String,
    private val shouldCreateThumbnails: Boolean,
    private val fileProviderAuthority: String
) {

    /** As above, with the app's own FileProvider. */
    constructor(activity: Activity, requestCode: Int, folder: String, shouldCreateThumbnails: Boolean, withThumbnails: Boolean) :
        this(activity, requestCode, folder, shouldCreateThumbnails || withThumbnails, DeviceUtils.getFileProviderAuthority())

    private var listener: ImageChooserListener? = null
    /**
     * Only choose sets this, in camera mode; submit reads it to find what the camera wrote.
     */
    private var pictureFile: File? = null

    fun setImageChooserListener(listener: ImageChooserListener) {
        this.listener = listener
    }

    /** Starts the camera or the gallery; throws when no app on the device does it. */
    fun choose() {
        val intent = if (requestCode == TAKE_PICTURE) {
            // A millisecond timestamp in the name keeps one capture from reusing an earlier file
            // name.
            val file = File(File(folder).apply { mkdirs() }, "picture_" + System.currentTimeMillis() + ".jpg")
            pictureFile = file
            // The camera writes through a FileProvider content URI, and the flag grants it write
            // access to that URI.
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, fileProviderAuthority, file))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        }
        // Checked first, so a device with no suitable app gets this exception instead of a failed
        // launch.
        if (intent.resolveActivity(activity.packageManager) == null) {
            throw IllegalStateException("No app takes or picks pictures")
        }
        activity.startActivityForResult(intent, requestCode)
    }

    /** The camera or gallery returned [data] (RESULT_OK): the picture goes to the listener. */
    fun submit(requestCode: Int, data: Intent?) {
        // With no listener the result is dropped.
        val target = listener ?: return
        try {
            // This branches on the request code passed in, not the field set at construction.
            val file = if (requestCode == TAKE_PICTURE) {
                // A missing or empty file counts as no picture.
                pictureFile?.takeIf { it.isFile && it.length() > 0 }
            } else {
                data?.data?.let { copy(it) }
            }
            if (file == null) {
                target.onError("No picture")
            } else {
                Logger.debug("Picture chosen: %s (thumbnails: %s)", file.path, shouldCreateThumbnails)
                target.onImageChosen(ChosenImage(file.path))
            }
        } catch (e: Exception) {
            target.onError(e.message ?: "The picture cannot be read")
        }
    }

    private fun copy(uri: Uri): File? {
        // When no stream opens, null comes back and is reported as "No picture".
        val input = activity.contentResolver.openInputStream(uri) ?: return null
        // Same naming as in choose, and in the same folder.
        val file = File(File(folder).apply { mkdirs() }, "picture_" + System.currentTimeMillis() + ".jpg")
        input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
        return file
    }

    companion object {
        const val TAKE_PICTURE = 294
        const val PICK_PICTURE = 291
    }
}
