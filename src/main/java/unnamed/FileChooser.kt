/*
 * Builds a get-content intent for any MIME type, limited to items that can be opened as streams.
 */
package unnamed

import android.content.Intent

/**
 * The intent that lets the user pick any file to send.
 */
object FileChooser {

    @JvmStatic
    fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
        .setType("*/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
}
