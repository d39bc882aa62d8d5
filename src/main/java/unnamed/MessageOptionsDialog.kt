/*
 * Builds the long-press menu of one message. options picks the entries that apply from the
 * message, its attachment and whether its file is still being sent. show turns their labels into
 * an alert dialog, and choose passes the picked entry to the listener. The labels and the click
 * handler use the same list, so the position the dialog reports always maps back to the right
 * entry.
 */
package unnamed

import android.app.Activity
import android.view.View
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * The options of a message of a conversation: reply (not in a group the user left), copy (text),
 * forward and share, save (a downloaded file), status (the user's own message in a group), send
 * again (failed), stop sending (a file going up), delete.
 */
class MessageOptionsDialog(
    private val activity: Activity,
    private val anchor: View?,
    private val details: MessageDetails,
    private val isGroup: Boolean,
    private val canReply: Boolean,
    private val listener: MessageOptionsListener
) {

    private enum class Option(val label: Int) {
        REPLY(R.string.reply),
        COPY(R.string.copy),
        FORWARD(R.string.forward),
        SHARE(R.string.share),
        SAVE(R.string.save),
        STATUS(R.string.message_status),
        RESEND(R.string.resend),
        CANCEL(R.string.cancel_upload),
        DELETE(R.string.delete)
    }

    private fun options(): List<Option> {
        val message = details.message
        val attachment = details.attachment
        // This is read once, when the menu is built. A transfer that ends while the menu is open
        // still leaves the stop entry in it.
        val transferring = Messaging.getInstance().attachmentMsgIdsInProgress.containsKey(message.messageId)
        val options = ArrayList<Option>()
        // In a one-to-one chat, reply is always offered. In a group, it is offered only when
        // canReply is set.
        if (!isGroup || canReply) options.add(Option.REPLY)
        if (details.isTextMessage && message.body.isNotEmpty()) options.add(Option.COPY)
        if (details.systemMessage == null) {
            options.add(Option.FORWARD)
            options.add(Option.SHARE)
        }
        // getFile is given the direction of the message. Save appears only when that path is an
        // existing regular file.
        if (attachment != null && attachment.getFile(message.isIncoming).isFile) options.add(Option.SAVE)
        if (isGroup && !message.isIncoming) options.add(Option.STATUS)
        if (message.state == MessageState.Failed.value) options.add(Option.RESEND)
        if (transferring && !message.isIncoming) options.add(Option.CANCEL)
        // Delete is always added last, so the list is never empty.
        options.add(Option.DELETE)
        return options
    }

    fun show() {
        val options = options()
        AppSettings.createAlertDialogBuilder(activity)
            .setItems(options.map { activity.getString(it.label) }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                choose(options[which])
            }
            .create()
            .show()
    }

    private fun choose(option: Option) {
        val message = details.message
        when (option) {
            Option.REPLY -> listener.onReplyMessage(details)
            Option.COPY -> listener.onCopyMessage(message.body)
            Option.FORWARD -> listener.onForwardMessage(message.messageId)
            Option.SHARE -> listener.onShareMessage(details)
            Option.SAVE -> listener.onSaveAttachment(details)
            Option.STATUS -> listener.onMessageStatusClicked(details)
            Option.RESEND -> listener.onResendMessage(details)
            Option.CANCEL -> listener.onCancel(message.messageId)
            Option.DELETE -> listener.onDeleteMessage(message.messageId)
        }
    }
}
