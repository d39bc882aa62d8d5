/*
 * Receives the entry picked in a message's options menu. Each callback gets either the whole
 * MessageDetails or just the id or text that the action needs. Only onCancel has a default body,
 * so every implementer must handle all the other callbacks.
 */
package unnamed

import com.welsanor.messaging.v2.data.MessageDetails

/**
 * What the user chose from the options of a message (MessageOptionsDialog).
 */
interface MessageOptionsListener {
    fun onReplyMessage(messageDetails: MessageDetails?)

    fun onCopyMessage(messageText: String)

    fun onForwardMessage(messageId: String)

    fun onShareMessage(messageDetails: MessageDetails)

    fun onSaveAttachment(messageDetails: MessageDetails)

    fun onDeleteMessage(messageId: String)

    /** Who received and read the message (a group's). */
    fun onMessageStatusClicked(messageDetails: MessageDetails)

    fun onResendMessage(messageDetails: MessageDetails)

    /** Stop sending the message's file; screens that upload nothing themselves ignore it. */
    fun onCancel(id: String) {
    }
}
