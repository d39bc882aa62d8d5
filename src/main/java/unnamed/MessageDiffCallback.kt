/*
 * Lets RecyclerView's DiffUtil match old and new message lists: the message id decides whether two
 * rows are the same item, and equals decides whether that row must be rebound.
 */
package unnamed

import androidx.recyclerview.widget.DiffUtil
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * Rows are the same message by id, unchanged when everything they show is equal.
 */
class MessageDiffCallback : DiffUtil.ItemCallback<MessageDetails>() {
    override fun areItemsTheSame(oldItem: MessageDetails, newItem: MessageDetails): Boolean =
        oldItem.message.messageId == newItem.message.messageId

    override fun areContentsTheSame(oldItem: MessageDetails, newItem: MessageDetails): Boolean = oldItem == newItem
}
