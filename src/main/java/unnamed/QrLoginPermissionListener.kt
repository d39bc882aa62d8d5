/*
 * Opens the QR web login screen once the permission requested by the view model is granted; a
 * denial changes nothing.
 */
package unnamed

import android.app.Activity
import android.content.Intent

import com.welsanor.settings.v2.web.login.QRWebLoginActivity

internal class QrLoginPermissionListener(private val activity: Activity) : TransferTabListener.TransferTabCallback {
    override fun onPermissionGranted() {
        val intent = Intent(activity, QRWebLoginActivity::class.java)
        activity.startActivity(intent)
    }

    override fun onPermissionDenied() {
        // Do nothing
    }
}
