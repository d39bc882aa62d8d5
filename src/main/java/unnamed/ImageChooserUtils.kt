/*
 * Stateless helpers for the chooser's screens: runtime permission checks, and a status bar colour
 * that is skipped for resource id zero.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Permission and window helpers of the image chooser's screens.
 */
object ImageChooserUtils {

    fun isAtLeastMarshmallow(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * An empty array gives true, since all holds for no items.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * True when every permission asked was granted (and at least one was asked).
     */
    fun allPermissionsGranted(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /**
     * Colours the status bar with a colour resource; 0 leaves it as it is.
     */
    fun setStatusBarColor(activity: Activity, colorRes: Int) {
        if (colorRes != 0) {
            AppSettings.setStatusBarColor(activity, colorRes)
        }
    }
}
