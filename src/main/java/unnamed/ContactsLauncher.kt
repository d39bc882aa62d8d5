/*
 * Starts the system insert-contact screen and tolerates devices that have nothing to handle it.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract

/**
 * Opens the device's contacts app to add a contact there.
 */
object ContactsLauncher {
    @JvmStatic
    fun launch(context: Context) {
        val intent = Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK, without which startActivity throws.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Only logged; the caller is not told.
            Logger.warn("No contacts app to add a contact")
        }
    }
}
