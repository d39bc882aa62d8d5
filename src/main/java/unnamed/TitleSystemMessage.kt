/*
 * Renders a rename notice: the first field goes through nameOf for the member's name, the second
 * is the new title; context must be non-null.
 */
package unnamed

import com.welsanor.messaging.R
import com.welsanor.messaging.application.MessagingApplication

/**
 * "TitleSystemMessage|ann@host|Team": the member renamed the group.
 */
class TitleSystemMessage(application: MessagingApplication, text: String) : LegacySystemMessage(application, text) {
    override fun getText(): String =
        context!!.getString(R.string.title_change_system_message, nameOf(field(0)), field(1))
}
