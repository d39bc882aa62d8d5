package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Folders of the chat's files, under the app's own folder (named by the app key given to [init]):
 * "Images", "Videos", "Voice Clip", and "Received Files" / "Sent Files" for other files.
 */
object ImageFileDirectory {

    private var root: File? = null
    private var cache: File? = null

    /** Places the folders in the app's files, in a folder named [appKey]. */
    @JvmStatic
    fun init(context: Context, appKey: String) {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        root = File(base, appKey.ifEmpty { "chat" })
        cache = File(context.cacheDir, "images")
    }

    private fun folder(name: String): File {
        val base = root ?: throw IllegalStateException("ImageFileDirectory.init was not called")
        return File(base, name).apply { mkdirs() }
    }

    @JvmStatic
    fun audioDirectory(): File = folder("Voice Clip")

    @JvmStatic
    fun imageDirectory(): File = folder("Images")

    @JvmStatic
    fun videoDirectory(): File = folder("Videos")

    @JvmStatic
    fun incomingDirectory(): File = folder("Received Files")

    @JvmStatic
    fun outgoingDirectory(): File = folder("Sent Files")

    /** Where downloaded pictures are cached. */
    @JvmStatic
    fun cacheDirectory(context: Context): File =
        (cache ?: File(context.cacheDir, "images")).apply { mkdirs() }

    /** Every byte of the stream, which is closed afterwards. */
    @JvmStatic
    fun readStream(input: InputStream): ByteArray = input.use { it.readBytes() }

    /**
     * A file path for the shared content: the file itself for a file URI, otherwise a copy of the
     * content in the outgoing folder under its display name.
     */
    @JvmStatic
    fun getFilePath(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        val resolver = context.contentResolver
        var name = uri.lastPathSegment ?: "shared"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0)
            }
        }
        val copy = File(outgoingDirectory(), File(name).name)
        val input = resolver.openInputStream(uri) ?: return null
        input.use { source -> FileOutputStream(copy).use { source.copyTo(it) } }
        return copy.path
    }
}
