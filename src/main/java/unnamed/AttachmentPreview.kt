/*
 * Builds the quote shown above a reply. The factory looks at the attachment first, then at the
 * location, and fills one AttachmentPreview from string and drawable resources.
 */
package unnamed

import android.content.Context
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails

/**
 * How a message with a file or a place is quoted above a reply: a [description] instead of its
 * text, an [iconRes] beside it (0 for none), the picture's [thumbnail] path, and for other files
 * the [fileIconRes] drawn on [backgroundRes].
 */
class AttachmentPreview(
    val description: String,
    val iconRes: Int,
    val thumbnail: String?,
    val fileIconRes: Int,
    val backgroundRes: Int
)

object AttachmentPreviewFactory {

    /** The preview of the message's file or place; null for a message with neither. */
    fun create(context: Context, details: MessageDetails): AttachmentPreview? {
        val attachment = details.attachment
        if (attachment != null) {
            // Which local copy is used depends on the message's direction, passed as isIncoming.
            val file = attachment.getFile(details.message.isIncoming)
            // An image is checked before audio. Any other file shows its name and a file icon on a
            // colour chosen from the file name.
            return when {
                // The thumbnail path is set only when the file already exists on disk; otherwise
                // it is null.
                attachment.isImage -> AttachmentPreview(context.getString(R.string.photo), R.drawable.ic_image_message,
                    if (file.isFile) file.path else null, 0, 0)
                attachment.isAudio -> AttachmentPreview(context.getString(R.string.voice_clip), R.drawable.ic_play, null, 0, 0)
                else -> AttachmentPreview(attachment.name, 0, null, R.drawable.ic_file_message,
                    FileTypeUtils.getColorRes(attachment.name))
            }
        }
        // Reached only when there is no attachment, so a message with both a file and a place
        // quotes the file.
        if (details.location != null) {
            return AttachmentPreview(context.getString(R.string.location_attachment), R.drawable.ic_location_message, null, 0, 0)
        }
        return null
    }
}
