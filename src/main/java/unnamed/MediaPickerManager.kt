/*
 * Gives the picker a fixed subfolder of the cache directory, created on each call, and empties it
 * on request; clear removes plain files, and does nothing when listFiles returns null.
 */
package unnamed

import android.content.Context
import java.io.File

/**
 * The copies the photo picker makes of the pictures the user picks (in the app's cache), kept
 * until the conversation has copied them into its own folder and [clear] removes them.
 */
object MediaPickerManager {

    private const val FOLDER = "picked"

    /** The folder the picker copies the picked pictures to. */
    @JvmStatic
    fun folder(context: Context): File = File(context.cacheDir, FOLDER).apply { mkdirs() }

    /** Deletes the picker's copies. */
    @JvmStatic
    fun clear(context: Context) {
        folder(context).listFiles()?.forEach { it.delete() }
    }
}
