/*
 * ListAdapter that renders a chat's messages, chooses a layout and holder from a three-digit view
 * type, and routes clicks to a MessageActionListener. Full binds set the content, date and
 * number-type headers by comparing with the previous item, and attach click handlers. Partial
 * binds apply payloads carrying upload progress, download state or a delivery-status highlight.
 * Only one row keeps its delivery status at a time, tracked by highlightedPosition and msgStatus.
 * setListener must be called before any click.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.database.MessageStatusDB.Companion.MsgStatus
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.MessageDetails
import androidx.recyclerview.widget.ListAdapter

internal class MessageAdapter(context: Context, private val isGroup: Boolean, private val viewModel: ChatViewModel) : ListAdapter<MessageDetails, MessageViewHolder>(MessageDiffCallback()) {
    private val context: Context
    private val inflater: LayoutInflater
    private lateinit var listener: MessageActionListener
    /**
     * -1 means no row is highlighted; msgStatus holds the status shown on the highlighted row.
     */
    private var highlightedPosition = -1
    private var msgStatus: MsgStatus? = null

    init {
        this.context = context
        inflater = LayoutInflater.from(context)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        if (position < 0) return
        val item = getItem(position)
        Logger.debug("here is the on bind message %s", item)
        holder.bind(item)
        // A date header appears on the first item and wherever the day differs from the previous
        // message.
        holder.setTimeText(
            position == 0 || !AppSettings.isSameDay(
                item.message.dateTime,
                getItem(position - 1).message.dateTime
            )
        )
        // Groups show the number-type header only on the first item; one-to-one chats also show it
        // wherever the thread switches between SMS and IM.
        if (isGroup) {
            holder.setNumberType(position == 0)
        } else {
            holder.setNumberType(position == 0 || item.message.isSms != getItem(position - 1).message.isSms)
        }
        holder.bindSender(isGroup)
        holder.parentMessageLayout.setOnClickListener { v ->
            if (item.message.state == MessageState.Failed.value) {
                listener.onFailedMessageClick(holder.bindingAdapterPosition)
                return@setOnClickListener
            }
            if (Messaging.getInstance().attachmentMsgIdsInProgress.containsKey(item.message.messageId)) {
                return@setOnClickListener
            }
            if (holder is LocationMessageViewHolder) {
                // Image attachments also get view type 2 and this holder, so a null location means
                // an image was tapped.
                if (holder.messageDetails.location == null) {
                    listener.onImageClick(holder.bindingAdapterPosition)
                } else {
                    listener.onLocationClick(holder.bindingAdapterPosition)
                }
            }
            // A downloaded audio file goes to onAudioClick and any other downloaded file to
            // onFileClick; an undownloaded one starts a download.
            if (holder is AttachmentViewHolder) {
                if (holder.isFileDownloaded()) {
                    if (holder.messageDetails.attachment != null && holder.messageDetails.attachment!!.isAudio) {
                        listener.onAudioClick(holder.bindingAdapterPosition)
                    } else {
                        listener.onFileClick(holder.bindingAdapterPosition)
                    }
                } else {
                    listener.onDownloadClick(holder.bindingAdapterPosition)
                }
            }
        }
        holder.parentMessageLayout.setOnLongClickListener { v ->
            listener.onMessageLongClick(holder.bubbleLayout, holder.bindingAdapterPosition)
            // Returning true consumes the long press, so no normal click follows it.
            true
        }
        if (holder.replyLayout.visibility == View.VISIBLE) {
            holder.replyRoot.minimumWidth = 400
            holder.replyRoot.setOnClickListener { listener.onReplyClick(holder.messageDetails.message.replyMessageId) }
        }
        // Views are recycled, so every row except the highlighted one must hide its status
        // explicitly.
        if (highlightedPosition != position || highlightedPosition == -1) {
            holder.hideDeliveryStatus()
            return
        }
        if (msgStatus != null) holder.bindStatus(msgStatus!!)
    }

    override fun onBindViewHolder(
        holder: MessageViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        if (payloads.isNotEmpty()) {
            // Only the first payload is read and must be a NotifyItemObject; types 1 to 3 are
            // handled, and any other type does nothing.
            val notifyPayload = payloads[0] as NotifyItemObject
            when (notifyPayload.type) {
                1 -> {
                    val progress = notifyPayload.value as Int
                    Logger.debug("value: $progress")
                    // An out-of-range value, for example 101, triggers a full rebind instead of a
                    // progress update.
                    if (progress > 100 || progress < 0) {
                        onBindViewHolder(holder, position)
                        return
                    }
                    holder.updateProgress(notifyPayload.value as Int)
                }

                // Assumes the holder is an AttachmentViewHolder; any other holder makes the cast
                // throw.
                2 -> (holder as AttachmentViewHolder).updateDownloadState(notifyPayload.value as Boolean)
                3 -> {
                    // A null value clears the highlight; otherwise this row becomes the single
                    // highlighted one and shows the status.
                    if (notifyPayload.value == null) {
                        highlightedPosition = -1
                        msgStatus = null
                        holder.hideDeliveryStatus()
                        return
                    }
                    msgStatus = notifyPayload.value as MsgStatus
                    highlightedPosition = holder.bindingAdapterPosition
                    if (msgStatus != null) {
                        holder.bindStatus(msgStatus!!)
                    }
                }
            }
        } else {
            onBindViewHolder(holder, position)
        }
    }

    // viewType digits: incoming (1) or outgoing (2), IM (1) or SMS (2), content type
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        var v: View

        val typeString = viewType.toString()
        if (typeString[0] == '1') {
            if (typeString[1] == '1') {
                v = inflater.inflate(R.layout.messages_item_left_im, parent, false)
            } else {
                v = inflater.inflate(R.layout.messages_item_left_sms, parent, false)
            }
        } else {
            if (typeString[1] == '1') {
                v = inflater.inflate(R.layout.messages_item_right_im, parent, false)
            } else {
                v = inflater.inflate(R.layout.messages_item_right_sms, parent, false)
            }
        }

        // Example: outgoing IM system message 213 inflates the right IM layout, and the last digit
        // 3 selects SystemMessageViewHolder.
        val type = typeString[2] - '0'
        return when (type) {
            1 -> ImageMessageViewHolder(context, v, isGroup, viewModel)
            2 -> LocationMessageViewHolder(context, v, isGroup, viewModel)
            3 -> SystemMessageViewHolder(context, v, isGroup, viewModel)
            else -> AttachmentViewHolder(context, v, isGroup, viewModel)
        }
    }

    fun setListener(listener: MessageActionListener) {
        this.listener = listener
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The type is content (1 text, 2 location or image, 3 system, 4 otherwise) plus 10 for IM or
     * 20 for SMS, plus 100 incoming or 200 outgoing; incoming SMS text gives 1 + 20 + 100 = 121.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        var messageType = 4
        if (item.message.messageId == "com.welsanor.frsipMobile;d7c2a329-d75b-3870-9df6-fbf724b7aee5-1624237327451-s2quae6q") {
            Logger.debug("here we go")
        }
        if (!item.isTextMessage) {
            if (item.location != null) {
                messageType = 2
            } else if (item.attachment != null && item.attachment!!.isImage) {
                messageType = 2
            } else if (item.systemMessage != null) {
                messageType = 3
            }
        } else {
            messageType = 1
        }
        return messageType + (if (item.message.isSms) 20 else 10) + (if (item.message.isIncoming) 100 else 200)
    }
}
