/*
 * Places the chat's file folders under an app folder chosen by init and creates each one when it
 * is asked for. It also moves files in and out: it copies shared content into the outgoing folder,
 * copies files to shared media, classifies files by MIME type and registers them with the media
 * scanner. init must run before any folder method, which otherwise throws. Only cacheDirectory
 * falls back to a default.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import android.content.ContentValues
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap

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
        // Uses the external app files folder when there is one, otherwise the internal files
        // folder.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        // An empty key gives the folder name "chat".
        root = File(base, appKey.ifEmpty { "chat" })
        cache = File(context.cacheDir, "images")
    }

    private fun folder(name: String): File {
        val base = root ?: throw IllegalStateException("ImageFileDirectory.init was not called")
        // mkdirs runs on every call, so a deleted folder comes back on the next request; a failure
        // to create it is not reported.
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

    /** The MIME type of a file by its extension ("image/jpeg"); null when unknown. */
    @JvmStatic
    fun getMimeType(path: String?): String? {
        // Spaces become underscores because the URL-based extension lookup accepts only URL-safe
        // names. If it still finds nothing, the text after the last dot is used. For example, "my
        // photo.JPG" becomes "my_photo.JPG", giving "JPG", lowercased to "jpg" and so
        // "image/jpeg". A null path gives null.
        val extension = MimeTypeMap.getFileExtensionFromUrl(path?.replace(" ", "_") ?: return null)
            .ifEmpty { path.substringAfterLast('.', "") }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
    }

    @JvmStatic
    fun getMimeType(file: File): String? = getMimeType(file.path)

    /** 1 for a video, 0 for a picture, 2 for any other file, by the name's extension. */
    @JvmStatic
    fun getFileType(name: String?): Int {
        // An unknown type counts as another file; e.g. "clip.mp4" gives 1, and "notes", with no
        // extension, gives 2.
        val type = getMimeType(name) ?: return 2
        return when {
            type.startsWith("video/") -> 1
            type.startsWith("image/") -> 0
            else -> 2
        }
    }

    /** A path naming a file that can be read. */
    @JvmStatic
    fun isValidPath(path: String?): Boolean = !path.isNullOrEmpty() && File(path).let { it.isFile && it.canRead() }

    @JvmStatic
    fun copyFile(source: File, target: File) {
        // Creates the target's folder first; an existing target is overwritten.
        target.parentFile?.mkdirs()
        source.inputStream().use { input -> FileOutputStream(target).use { input.copyTo(it) } }
    }

    /** Has the media store list the file (pictures and videos show in the gallery). */
    @JvmStatic
    fun scanFile(context: Context, file: File) {
        // The MIME type may be null; the scan runs without a completion callback.
        MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf(getMimeType(file.path)), null)
    }

    /** The path of a picked file (see getFilePath); null for none. */
    @JvmStatic
    fun getPath(context: Context, uri: Uri?): String? = uri?.let { getFilePath(context, it) }

    /**
     * Copies a chat file to the device's shared Pictures, Movies or Download folder, where other
     * apps find it; true when it was written.
     */
    @JvmStatic
    fun saveToPublicDirectory(context: Context, file: File, mimeType: String, name: String,
                              isImage: Boolean, isVideo: Boolean): Boolean {
        // A source that is not a file returns false before anything is inserted.
        if (!file.isFile) return false
        val folder = when {
            isImage -> Environment.DIRECTORY_PICTURES
            isVideo -> Environment.DIRECTORY_MOVIES
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        // From API 29 the copy is written through MediaStore with a relative path; older releases
        // write straight into the public folder.
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                // An empty mimeType falls back to a guess from the name, then to the generic
                // binary type.
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType.ifEmpty { getMimeType(name) ?: "application/octet-stream" })
                put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            }
            val collection = when {
                isImage -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            }
            // A failed insert gives false.
            val uri = context.contentResolver.insert(collection, values) ?: return false
            context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                ?: return false
            return true
        }
        @Suppress("DEPRECATION")
        val target = File(Environment.getExternalStoragePublicDirectory(folder), name)
        copyFile(file, target)
        // Copy errors surface as exceptions, not as false.
        return true
    }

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
        // A URI with no scheme or with the file scheme is used as a path directly, with no copy.
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        val resolver = context.contentResolver
        // The last path segment is the name when the provider gives no display name.
        var name = uri.lastPathSegment ?: "shared"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0)
            }
        }
        // File(name).name keeps only the last path component, e.g. "a/b.jpg" becomes "b.jpg", so
        // the copy sits directly in the outgoing folder; an earlier copy of the same name is
        // overwritten.
        val copy = File(outgoingDirectory(), File(name).name)
        // When no stream opens, null comes back and no copy is made.
        val input = resolver.openInputStream(uri) ?: return null
        input.use { source -> FileOutputStream(copy).use { source.copyTo(it) } }
        return copy.path
    }
}
