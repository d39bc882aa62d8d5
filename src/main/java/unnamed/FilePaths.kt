/*
 * Resolves voicemail folders under a fixed root on external storage and creates them when they are
 * needed.
 */
package unnamed

import android.os.Environment
import java.io.File

/**
 * Folders on the shared storage where voicemail files are kept: downloaded messages, and the
 * greetings (downloaded to play, or recorded before upload). Each getter makes its folder when it
 * is missing.
 */
object FilePaths {

    private const val ROOT = "Voicemail"

    @JvmStatic
    fun getVoiceMailDirectory(): File = directory("Messages")

    @JvmStatic
    fun getGreetingDirectory(): File = directory("Greetings")

    private fun directory(name: String): File {
        val dir = File(File(Environment.getExternalStorageDirectory(), ROOT), name)
        // A failed mkdirs, for example when a plain file holds this path, is only logged. The path
        // is still returned, so it may not exist.
        if (!dir.isDirectory && !dir.mkdirs()) {
            Logger.error("Unable to create directory %s", dir.path)
        }
        return dir
    }
}
