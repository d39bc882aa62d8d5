/*
 * Each value is read from IntentExtras once, when ListSelectActivity is first touched, and kept;
 * picker and caller must share these keys and the result code, or the picked entry's data is not
 * found.
 */
package unnamed

/**
 * The contract of picking an entry from a list screen (e.g. a contact for an attendee): the
 * screen's title goes in, the chosen entry's name, e-mail and phone come back with [resultOk].
 * It is the contact choice of [IntentExtras], under the names the meeting screens use.
 */
object EditActivity {
    object ListSelectActivity {
        val titleExtra: String = IntentExtras.getTitleKey()
        val nameExtra: String = IntentExtras.getNameKey()
        val emailExtra: String = IntentExtras.getEmailKey()
        val phoneExtra: String = IntentExtras.getNumberKey()
        val resultOk: Int = IntentExtras.getPickedResultCode()
    }
}
