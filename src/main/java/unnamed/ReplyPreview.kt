/*
 * show looks up the reply bar's views on the activity on every call. It fills the sender and body
 * from the MessageDetails, connects cancel and tap to the listener, and makes the bar visible.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * The bar over a conversation's input that shows the message being replied to: its sender (in a
 * group; "me" for the user's own) and its text, or what it carries. The bar's views are the
 * screen's reply bar (rlReplyParent).
 */
class ReplyPreview(
    private val activity: Activity,
    private val details: MessageDetails,
    private val isGroup: Boolean,
    private val otherId: String
) {

    /**
     * Optional; taps before setListener do nothing.
     */
    private var listener: ReplyPreviewListener? = null

    fun setListener(listener: ReplyPreviewListener) {
        this.listener = listener
    }

    fun show() {
        val senderView = activity.findViewById<TextView>(R.id.tvReplyPreviewSender)
        val bodyView = activity.findViewById<TextView>(R.id.tvReplyPreviewBody)
        val cancelView = activity.findViewById<ImageView>(R.id.ivReplyPreviewCancel)
        val root = activity.findViewById<View>(R.id.rlReplyParent)
        val message = details.message
        senderView.text = when {
            !message.isIncoming -> activity.getString(R.string.me)
            isGroup -> details.user.getName(activity)
            else -> details.user.getName(activity).ifEmpty { otherId }
        }
        bodyView.text = describe()
        cancelView.setOnClickListener { listener?.onReplyCancelled() }
        // Hands the listener the id of the message being replied to.
        root.setOnClickListener { listener?.onReplyPreviewClicked(message.messageId) }
        root.visibility = View.VISIBLE
    }

    private fun describe(): String {
        val attachment = details.attachment
        return when {
            // The first match wins. Text beats any attachment, a voice clip gets a generic label,
            // other attachments show their file name, and then a location. With none of these, the
            // body is left empty.
            details.message.body.isNotEmpty() -> details.message.body
            attachment != null && attachment.isAudio -> activity.getString(R.string.voice_clip)
            attachment != null -> attachment.name
            details.location != null -> activity.getString(R.string.location_attachment)
            else -> ""
        }
    }
}
