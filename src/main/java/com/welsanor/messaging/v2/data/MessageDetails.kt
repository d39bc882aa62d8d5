/*
 * Joins a message with the message it replies to, its attachment, location or system message, and
 * its sender, as one row of a chat view. isTextMessage ignores the reply and is true only when
 * none of the other three is set.
 */
package com.welsanor.messaging.v2.data

import java.io.Serializable

/**
 * A message with what it carries: the message it replies to, its attachment, location or system
 * message, and its sender [user].
 */
data class MessageDetails(
        var message: Message,
        var replyMessage: Message? = null,
        var attachment: Attachment? = null,
        var location: Location? = null,
        var systemMessage: SystemMessage? = null,
        var user: User) : Serializable {

    constructor(message: Message, user: User) : this(message, null, null, null, null, user)

    /** Only text: no file, place or system event. */
    val isTextMessage: Boolean
        get() = attachment == null && location == null && systemMessage == null
}
