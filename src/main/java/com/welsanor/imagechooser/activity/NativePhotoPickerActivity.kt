/*
 * Runs a two-step flow. On first creation it asks the system for one or more openable images and
 * copies each chosen item into a local file. It then starts the preview with the copied paths and
 * relays the preview's outcome as its own result. Request codes 41 and 42 tell the two returned
 * results apart, and the activity finishes once either step ends without going on.
 */
package com.welsanor.imagechooser.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import unnamed.Logger
import unnamed.MediaPickerManager

/**
 * Lets the user pick pictures from the device's gallery (the system picker) for a conversation:
 * each is copied into the picker's folder (MediaPickerManager) and shown in the preview
 * (PreviewImageActivity, with the caller's receiver, colours and file provider), where the user
 * writes a caption for each; its result carries their paths ("images") and captions ("captions").
 * Cancelling returns no result.
 */
class NativePhotoPickerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The picker is launched only on a fresh start, not again when the activity is recreated,
        // so recreation does not open a second chooser.
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(Intent.createChooser(pick, null), PICK_REQUEST)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PREVIEW_REQUEST) {
            // Counts as sent only when the result is OK and GO_BACK_TO_APP is false or absent. A
            // null data makes the comparison null == false, which is false, so that case cancels.
            val sent = resultCode == Activity.RESULT_OK &&
                data?.getBooleanExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP", false) == false
            if (sent) setResult(Activity.RESULT_OK, data) else setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        if (requestCode != PICK_REQUEST) return
        if (resultCode != Activity.RESULT_OK || data == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        // A multiple selection arrives in clipData, while a single pick may only set data, so both
        // are checked.
        val uris = ArrayList<Uri>()
        val clip = data.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
        } else {
            data.data?.let { uris.add(it) }
        }
        val images = ArrayList<String>()
        // Items whose copy fails are dropped. The preview may therefore get fewer paths than were
        // picked, or an empty list.
        uris.forEach { uri -> copy(uri)?.let { images.add(it.path) } }
        // The caller's extras are forwarded first, so images and FROM_CHOOSER put afterwards
        // override any extra of the same name.
        startActivityForResult(Intent(this, PreviewImageActivity::class.java).putExtras(intent)
            .putStringArrayListExtra("images", images)
            .putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.FROM_CHOOSER", true), PREVIEW_REQUEST)
    }

    private fun copy(uri: Uri): File? {
        // The name is the text after the last slash of the last segment. A null or empty name
        // becomes "picture", and a name without a dot gets ".jpg": the segment "dir/cat" gives
        // "cat.jpg" behind the millisecond time prefix.
        val name = uri.lastPathSegment?.substringAfterLast('/')?.ifEmpty { null } ?: "picture"
        val target = File(MediaPickerManager.folder(this),
            System.currentTimeMillis().toString() + "_" + (if (name.contains('.')) name else "$name.jpg"))
        return try {
            // A null stream from the resolver returns null without logging. Any exception,
            // including a failed write to the target, is logged and also gives null.
            val input = contentResolver.openInputStream(uri) ?: return null
            input.use { source -> FileOutputStream(target).use { source.copyTo(it) } }
            target
        } catch (e: Exception) {
            Logger.error(e, "Cannot read the picture %s", uri)
            null
        }
    }

    companion object {
        private const val PICK_REQUEST = 41
        private const val PREVIEW_REQUEST = 42
    }
}
