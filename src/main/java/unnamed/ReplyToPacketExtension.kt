/*
 * Carries the id of the message replied to in the reply-to element's id attribute.
 */
package unnamed

import com.welsanor.messaging.extensions.ImExtension

/**
 * Names the message a message replies to: `<reply-to id="messageId"/>`.
 */
class ReplyToPacketExtension() : ImExtension("reply-to") {

    constructor(messageId: String) : this() {
        setAttribute("id", messageId)
    }

    fun getReplyTo(): String = attribute("id")
}
