/*
 * Row holders for the message list, one per layout type, all built on MessageViewHolder's shared
 * bind. Each bind runs the base bind first. It then hides every content block through MediaViews
 * and shows again only what its kind of message needs, because a recycled row keeps the visibility
 * its previous message left. The file and picture holders show a download button while the file is
 * missing or empty on the device and no upload is running.
 */
package unnamed

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * The row of a text message (MessageAdapter's type 1): its body in the bubble.
 */
class ImageMessageViewHolder(context: Context, view: View, compactMode: Boolean, viewModel: ChatViewModel) :
    MessageViewHolder(context, view, compactMode, viewModel) {

    override fun bind(messageDetails: MessageDetails) {
        super.bind(messageDetails)
        MediaViews(view).hideAll()
        setBody(messageDetails.message.body)
    }
}

/**
 * The row of a picture or a shared place (type 2): the picture once it is on the device (a
 * download button before), or the place's coordinates; the caption under it.
 */
class LocationMessageViewHolder(context: Context, view: View, compactMode: Boolean, viewModel: ChatViewModel) :
    MessageViewHolder(context, view, compactMode, viewModel) {

    override fun bind(messageDetails: MessageDetails) {
        super.bind(messageDetails)
        val media = MediaViews(view)
        // All blocks are hidden first, since the row may last have shown a file or a system line.
        // The image is then the one block this holder always shows.
        media.hideAll()
        media.image.visibility = View.VISIBLE
        val location = messageDetails.location
        val attachment = messageDetails.attachment
        // A place wins over an attachment: its coordinates go into the caption, and the download
        // button is hidden.
        if (location != null) {
            media.image.setImageResource(R.drawable.ic_location_message)
            media.caption.visibility = View.VISIBLE
            media.caption.text = mContext.getString(R.string.location_coordinates, location.latitude, location.longitude)
            setDownloadVisible(false)
        } else if (attachment != null) {
            val file = attachment.getFile(messageDetails.message.isIncoming)
            // A file that exists but has length 0 counts as not yet on the device.
            if (file.isFile && file.length() > 0) {
                ImageLoader(mContext).load(file.path, media.image, mContext.resources.getDimensionPixelSize(R.dimen.message_image_size))
                setDownloadVisible(false)
            } else {
                media.image.setImageResource(R.drawable.ic_image_message)
                // The button stays hidden while isUploading is set.
                setDownloadVisible(!isUploading)
            }
        }
        val body = messageDetails.message.body
        // The body is shown only for pictures. A place's row hides the text even when the body has
        // text.
        if (body.isNotEmpty() && location == null) setBody(body) else hideTextLayout()
    }
}

/**
 * The row of a system event of a group (type 3): a line of text across the list, no bubble.
 */
class SystemMessageViewHolder(context: Context, view: View, compactMode: Boolean, viewModel: ChatViewModel) :
    MessageViewHolder(context, view, compactMode, viewModel) {

    override fun bind(messageDetails: MessageDetails) {
        super.bind(messageDetails)
        val media = MediaViews(view)
        media.hideAll()
        hideTextLayout()
        hideStatusIndicator()
        // The whole bubble is removed so only the system line shows. The text layout and the
        // status indicator are hidden too, so nothing from a recycled bubble stays visible.
        bubbleLayout.visibility = View.GONE
        media.system.visibility = View.VISIBLE
        // Uses the raw body when the message carries no system event.
        media.system.text = messageDetails.systemMessage?.display(mContext) ?: messageDetails.message.body
    }
}

/**
 * The row of a file or a voice clip (type 4): the file's name, size and kind, or the clip's play
 * button; a download button until the file is on the device.
 */
class AttachmentViewHolder(context: Context, view: View, compactMode: Boolean, viewModel: ChatViewModel) :
    MessageViewHolder(context, view, compactMode, viewModel) {

    override fun bind(messageDetails: MessageDetails) {
        super.bind(messageDetails)
        val media = MediaViews(view)
        media.hideAll()
        media.file.visibility = View.VISIBLE
        val attachment = messageDetails.attachment ?: return
        media.fileName.text = if (attachment.isAudio) mContext.getString(R.string.voice_clip) else attachment.name
        media.fileSize.text = FileSizeFormatter.format(attachment.size, true)
        media.fileIcon.setImageResource(if (attachment.isAudio) R.drawable.ic_play else R.drawable.ic_file_message)
        if (!attachment.isAudio) {
            // A plain file gets a tint chosen from its name's type. A voice clip's icon has any
            // tint cleared, because the view may be recycled from a file row.
            media.fileIcon.setColorFilter(ColorUtils.getColor(mContext, FileTypeUtils.getColorRes(attachment.name)))
        } else {
            media.fileIcon.clearColorFilter()
        }
        // The button is hidden once the file is on the device, and also while an upload is
        // running.
        setDownloadVisible(!isFileDownloaded() && !isUploading)
        val body = messageDetails.message.body
        if (body.isNotEmpty()) setBody(body) else hideTextLayout()
    }

    /** The file is on the device. */
    fun isFileDownloaded(): Boolean {
        // Uses the same test as the picture row: the file must exist and have a length above 0.
        val attachment = messageDetails.attachment ?: return false
        val file = attachment.getFile(messageDetails.message.isIncoming)
        return file.isFile && file.length() > 0
    }

    /**
     * The clip is playing (or the file going over the network) when [active]: the button shows
     * pause, or the progress shows.
     */
    fun updateDownloadState(active: Boolean) {
        val attachment = messageDetails.attachment ?: return
        val media = MediaViews(view)
        if (attachment.isAudio) {
            media.fileIcon.setImageResource(if (active) R.drawable.ic_pause else R.drawable.ic_play)
        } else {
            setProgressVisible(active)
        }
    }
}

/** The content views of a message row (layout messages_item_*). */
private class MediaViews(view: View) {
    val image: ImageView = view.findViewById(R.id.ivMessageImage)
    val caption: TextView = view.findViewById(R.id.tvMessageImageCaption)
    val file: View = view.findViewById(R.id.llFile)
    val fileIcon: ImageView = view.findViewById(R.id.ivFileIcon)
    val fileName: TextView = view.findViewById(R.id.tvFileName)
    val fileSize: TextView = view.findViewById(R.id.tvFileSize)
    val system: TextView = view.findViewById(R.id.tvSystemMessage)

    /**
     * Hides only the four content blocks. The bubble, the text layout and the status indicator are
     * left to each holder.
     */
    fun hideAll() {
        image.visibility = View.GONE
        caption.visibility = View.GONE
        file.visibility = View.GONE
        system.visibility = View.GONE
    }
}
