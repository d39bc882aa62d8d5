/*
 * Stores one serializable group event (kick, leave, join, title change, invite, avatar change,
 * archive) and renders it as localized text. The secondary constructors fill the record, joining
 * involved users' uids into one comma-separated string. display() turns uids back into users
 * through MessageRepository, falling back to a User holding only the uid. A non-empty oldDisplay
 * replaces all of this.
 */
package com.welsanor.messaging.v2.data

import android.content.Context
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.source.MessageRepository
import java.io.Serializable

data class SystemMessage(
        var inMessageId: String = "",
        var userInvolvedUid: Long = 0L,
        var type: Int = 0,
        var usersInvolvedUid: String = "",
        var oldDisplay: String = "",
        var details: String = "") : Serializable {

    /**
     * Type codes stored in type; display() maps each one to its text, and any other value yields a
     * fixed error string.
     */
    companion object {
        const val MUC_KICK = 0
        const val MUC_LEAVE = 1
        const val MUC_JOIN = 2
        const val TITLE_CHANGED = 3
        const val GROUP_INVITE = 4
        const val GROUP_LEAVE = 5
        const val AVATAR_CHANGED = 6
        const val ARCHIVE = 7
        const val UNARCHIVE = 8
    }

    constructor(messageId: String, userInvolvedUid: Long, type: Int)
            : this(messageId, userInvolvedUid, type, "", "", "")

    constructor(messageId: String, userInvolvedUid: Long, type: Int, details: String)
            : this(messageId, userInvolvedUid, type, "", "", details)

    /**
     * Passes empty details on to the list constructor, which builds usersInvolvedUid.
     */
    constructor(messageId: String, userInvolvedUid: Long, type: Int, usersInvolved: List<User>)
            : this(messageId, userInvolvedUid, type, "", usersInvolved)

    constructor(messageId: String, userInvolvedUid: Long, type: Int, details: String, usersInvolved: List<User>)
            : this(messageId, userInvolvedUid, type, "", "", details) {
        // joins the uids of the involved users with commas
        for (idx in usersInvolved.indices) {
            // A comma goes before every uid except the first, so uids 5 and 9 become "5,9".
            if (idx != 0) usersInvolvedUid += ","
            usersInvolvedUid += usersInvolved[idx].uid
        }
    }

    fun display(context: Context): String {
        // Precomputed text wins over type, and no repository lookup happens.
        if (oldDisplay.length > 0) return oldDisplay

        // An unknown uid gives a User with empty names, so its display name comes from the lookup
        // in User.getName.
        val userInvolved: User = MessageRepository.getInstance(context).getUserByUid(userInvolvedUid)?: User(userInvolvedUid)
        var usersInvolved = ""

        when (type) {
            MUC_KICK -> return context.getString(R.string.system_message_kick_others, userInvolved.getDisplayName(context))
            MUC_LEAVE -> return context.getString(R.string.system_message_muc_leave_others, userInvolved.getDisplayName(context))
            MUC_JOIN -> return context.getString(R.string.system_message_muc_join_others, userInvolved.getDisplayName(context))
            TITLE_CHANGED -> return context.getString(R.string.title_change_system_message, userInvolved.getDisplayName(context), details)
            // Group leave reuses the multi-user-chat leave text.
            GROUP_LEAVE -> return context.getString(R.string.system_message_muc_leave_others, userInvolved.getDisplayName(context))
            GROUP_INVITE -> {
                for (idx in usersInvolvedUid.split(",").indices) {
                    // Splitting an empty string yields one empty piece; breaking here keeps toLong
                    // from parsing "" and leaves the names empty. For "5,9" the result is "Name5,
                    // Name9".
                    if (usersInvolvedUid.isEmpty()) break
                    val itUserUid = usersInvolvedUid.split(",")[idx].toLong()
                    if (idx != 0) usersInvolved += ", "
                    val itUser = MessageRepository.getInstance(context).getUserByUid(itUserUid) ?: User(itUserUid)
                    usersInvolved += itUser.getDisplayName(context)
                }
                return context.getString(R.string.added, userInvolved.getDisplayName(context), usersInvolved)
            }
            AVATAR_CHANGED -> return userInvolved.getDisplayName(context) + " " + context.getString(R.string.group_avatar_system_message)
            // Archive events show no text.
            ARCHIVE, UNARCHIVE -> return ""
            else -> return "Error system message"
        }
    }

    /**
     * Leaves out oldDisplay.
     */
    override fun toString(): String =
            "SystemMessage(inMsgId = $inMessageId, " +
                    "type = $type, " +
                    "userInvolvedUid = $userInvolvedUid, " +
                    "usersInvolvedUid = $usersInvolvedUid, " +
                    "details = $details)"
}
