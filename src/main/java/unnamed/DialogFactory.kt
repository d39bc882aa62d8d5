/*
 * Delegates wholly to AppSettings.createAlertDialogBuilder; callers get exactly the builder it
 * returns.
 */
package unnamed

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Builds the app's dialogs.
 */
object DialogFactory {
    fun newBuilder(context: Context): AlertDialog.Builder = AppSettings.createAlertDialogBuilder(context)
}
