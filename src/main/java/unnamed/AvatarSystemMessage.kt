/*
 * Builds the line shown when a group's picture changes: the person who changed it, then the
 * localized phrase for a group picture change.
 */
package unnamed

import com.welsanor.messaging.R
import com.welsanor.messaging.application.MessagingApplication

/**
 * "AvatarSystemMessage|ann@host": the member changed the group's picture; [self] when the local
 * user did.
 */
class AvatarSystemMessage(application: MessagingApplication, text: String, private val self: Boolean) :
    LegacySystemMessage(application, text) {
    override fun getText(): String {
        // When self is set this uses the local user's own label; otherwise it uses the name nameOf
        // gives for the text's first field.
        val who = if (self) context!!.getString(R.string.me) else nameOf(field(0))
        return who + " " + context!!.getString(R.string.group_avatar_system_message)
    }
}
