package com.welsanor.messaging.v2.data

import java.io.Serializable
import java.util.Date

/**
 * One chat thread: with a group when [targetGroupUid] is set, otherwise with the user
 * [targetUserUid]. A deleted or archived conversation keeps its row and only carries the flag and
 * the time it was set.
 */
data class Conversation(
        var uid: Long = 0,
        var targetGroupUid: Long = 0,
        var targetUserUid: Long = 0,
        var isGroup: Boolean = targetGroupUid != 0L,
        var isDeletedByUser: Boolean = false,
        var deletionDateTime: Date? = null,
        var isArchivedByUser: Boolean = false,
        var archiveDateTime: Date? = null) : Serializable {

    /** A one-to-one conversation with the user [targetUserUid]. */
    constructor(targetUserUid: Long) : this(0, 0, targetUserUid, false)

    /** A conversation with the group [targetGroupUid]. */
    constructor(targetGroupUid: Long, isGroup: Boolean) : this(0, targetGroupUid, 0, isGroup)
}
