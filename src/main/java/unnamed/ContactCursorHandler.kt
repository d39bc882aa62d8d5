/*
 * Turns the cursor's current row into a contact lookup URI and opens it with a view intent. Rows
 * that give no URI are ignored.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.Cursor
import android.provider.ContactsContract

/**
 * A device contact tapped in the list (the row the cursor is on): shows it in the device's
 * contacts app.
 */
object ContactCursorHandler {
    @JvmStatic
    fun process(activity: Activity, cursor: Cursor) {
        val idColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)
        val keyColumn = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY)
        // getColumnIndex gives -1 when the cursor lacks the column; without an id nothing can be
        // shown.
        if (idColumn < 0 || cursor.isNull(idColumn)) return
        // A missing key column passes null, and getLookupUri returns null for an empty key, which
        // ends the call.
        val uri = ContactsContract.Contacts.getLookupUri(cursor.getLong(idColumn),
            if (keyColumn >= 0) cursor.getString(keyColumn) else null) ?: return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // With no app to handle the intent, only a warning is logged.
            Logger.warn("No contacts app to show %s", uri)
        }
    }
}
