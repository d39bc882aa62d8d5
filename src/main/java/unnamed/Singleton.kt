/*
 * Keeps one process-wide list of camera pictures. Each picture taken is added, and the list is
 * emptied either by deleting the files on the way back to the app or by forgetting them when the
 * preview result arrives. All three methods lock the same instance, so adding and clearing never
 * interleave.
 */
package unnamed

import android.app.Activity
import java.io.File

/**
 * The image chooser's session: the pictures the camera took since the chooser last handed its
 * result back. When the user goes back to the app without sending them they are deleted; when
 * the preview hands them on they are kept.
 */
class Singleton private constructor() {

    private val pictures = ArrayList<File>()

    @Synchronized
    fun onPictureTaken(file: File) {
        pictures.add(file)
    }

    /**
     * The user left the preview for the app: the pictures taken are not sent, so they go.
     */
    @Synchronized
    fun goBackToApp(activity: Activity) {
        pictures.forEach { picture ->
            if (picture.exists() && !picture.delete()) {
                Logger.warn("unable to delete the unsent picture %s", picture.path)
            }
        }
        // The count is logged before the clear, so it includes any pictures whose deletion failed.
        Logger.debug("back to the app from %s, %d pictures dropped", activity.localClassName, pictures.size)
        pictures.clear()
    }

    /**
     * The preview handed its pictures on: they are the app's now.
     */
    @Synchronized
    fun onPreviewResult(activity: Activity) {
        Logger.debug("preview result in %s, %d pictures kept", activity.localClassName, pictures.size)
        pictures.clear()
    }

    companion object {
        private val instance = Singleton()

        @JvmStatic
        fun getInstance(): Singleton = instance
    }
}
