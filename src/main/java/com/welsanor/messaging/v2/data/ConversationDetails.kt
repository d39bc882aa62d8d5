/*
 * Bundles a conversation with the group or user it targets, its latest message and its unread
 * count, as one row of a conversation list. The two short constructors start a row with no message
 * and zero unread.
 */
package com.welsanor.messaging.v2.data

import java.io.Serializable

/**
 * A conversation with its target ([group] or [user]), its latest message and how many of its
 * messages are unread.
 */
data class ConversationDetails(
        var conversation: Conversation?,
        var group: Group?,
        var user: User?,
        var displayMessage: MessageDetails?,
        var unreadMessageCount: Int) : Serializable {

    constructor(conversation: Conversation, group: Group) : this(conversation, group, null, null, 0)

    constructor(conversation: Conversation, user: User) : this(conversation, null, user, null, 0)

    /** A one-to-one conversation with an SMS user. */
    val isSms: Boolean
        get() = conversation?.isGroup != true && user?.isSms() == true
}
