/*
 * Splits stored legacy system-message text once into its fields, drops the kind, and lets
 * subclasses build their text from fields by index and from user names looked up in Messaging's
 * user directory.
 */
package unnamed

import android.content.Context
import com.welsanor.messaging.common.Messaging

/**
 * A system message as the app's former versions kept it, inline in the message row: its kind, then
 * its fields, separated by "|" (for example "TitleSystemMessage|ann@host|Team"). [getText] is what
 * the conversation shows for it; for a kind without its own class, the fields as they are.
 */
open class LegacySystemMessage(protected val context: Context?, text: String) {

    /** The fields after the kind. */
    protected val fields: List<String> = text.split("|").drop(1)

    /**
     * Out-of-range indices give "", so field(3) on "Kind|a|b" is "".
     */
    protected fun field(index: Int): String = fields.getOrNull(index) ?: ""

    /** The name shown for the user with the address: the directory's name, else the id. */
    protected fun nameOf(jid: String): String {
        // "ann@host/phone" becomes id "ann", the key the directory is asked with.
        val id = JidUtils.parseBareJid(jid).substringBefore('@')
        val details = Messaging.getInstance().getUserDirectory().getUserDetails(id)
        // Empty names are dropped before joining, so a user with only the last name "Lee" gives
        // "Lee" without a leading space.
        val name = listOf(details["firstName"] ?: "", details["lastName"] ?: "").filter { it.isNotEmpty() }.joinToString(" ")
        return name.ifEmpty { id.av10toUrl() }
    }

    /**
     * "TitleSystemMessage|ann@host|Team" gives "ann@host Team"; text with no "|" gives "".
     */
    open fun getText(): String = fields.joinToString(" ")
}
