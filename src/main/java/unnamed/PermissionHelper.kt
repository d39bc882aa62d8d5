/*
 * Guards file actions on the external storage state and runs the given work right away, on the
 * calling thread.
 */
package unnamed

import android.app.Activity
import android.os.Environment
import android.widget.Toast
import com.welsanor.messaging.R

/**
 * Checks made before a file is picked, taken or saved.
 */
object PermissionHelper {

    /** Runs [action] when the device's storage can be written; tells the user otherwise. */
    @JvmStatic
    fun checkStorage(activity: Activity, action: Runnable) {
        // Only MEDIA_MOUNTED counts; storage that is mounted read-only, removed or being checked
        // shows the toast instead, and action is then never run.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            action.run()
        } else {
            Toast.makeText(activity, R.string.storage_not_available, Toast.LENGTH_SHORT).show()
        }
    }
}
