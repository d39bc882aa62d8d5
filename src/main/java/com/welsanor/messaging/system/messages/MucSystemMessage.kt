/*
 * Turns a stored group notice into display text: the first field picks the join, kick or leave
 * string, and the name found for the second field fills it.
 */
package com.welsanor.messaging.system.messages

import com.welsanor.messaging.R
import com.welsanor.messaging.application.MessagingApplication
import unnamed.LegacySystemMessage

/**
 * "MucSystemMessage|join|ann@host" (or "leave", "kick"): a member entered, left or was removed
 * from the group.
 */
class MucSystemMessage(application: MessagingApplication, text: String) : LegacySystemMessage(application, text) {
    override fun getText(): String {
        val name = nameOf(field(1))
        // Any first field but "join" or "kick", an empty one included, shows the leave text.
        val format = when (field(0)) {
            "join" -> R.string.system_message_muc_join_others
            "kick" -> R.string.system_message_kick_others
            else -> R.string.system_message_muc_leave_others
        }
        return context!!.getString(format, name)
    }
}
