package com.welsanor.messaging.v2.data

import com.welsanor.messaging.model.MessageState
import java.io.Serializable
import java.util.Date

/**
 * One chat message of the conversation [inConversationUid], sent by the user [senderUserUid].
 * [state] holds a [MessageState] value; [replyMessageId] is "" when the message replies to none.
 */
data class Message(
        var messageId: String = "",
        var inConversationUid: Long = 0,
        var dateTime: Date? = null,
        var body: String = "",
        var state: Int = MessageState.Idle.value,
        var replyMessageId: String = "",
        var isIncoming: Boolean = false,
        var isRead: Boolean = false,
        var senderUserUid: Long = 0,
        var isSms: Boolean = false) : Serializable {

    /**
     * A message the local user sends now: outgoing, read, and not yet confirmed by the server.
     */
    constructor(messageId: String, inConversationUid: Long, timestamp: Long, body: String,
                replyMessageId: String, senderUserUid: Long, isSms: Boolean)
            : this(messageId, inConversationUid, Date(timestamp), body, MessageState.Idle.value,
            replyMessageId, false, true, senderUserUid, isSms)
}
