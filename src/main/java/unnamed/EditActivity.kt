package unnamed

import android.app.Activity

/**
 * The contract of picking an entry from a list screen (e.g. a contact for an attendee): the
 * screen's title goes in, the chosen entry's name, e-mail and phone come back with [resultOk].
 */
object EditActivity {
    object ListSelectActivity {
        const val titleExtra = "com.welsanor.list.select.TITLE"
        const val nameExtra = "com.welsanor.list.select.NAME"
        const val emailExtra = "com.welsanor.list.select.EMAIL"
        const val phoneExtra = "com.welsanor.list.select.PHONE"
        const val resultOk = Activity.RESULT_OK
    }
}
