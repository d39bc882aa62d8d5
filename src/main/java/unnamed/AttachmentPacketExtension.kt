/*
 * Converts between an Attachment and its wire element: the secondary constructor writes each field
 * as a string attribute, and toAttachment reads them back.
 */
package unnamed

import com.welsanor.messaging.extensions.ImExtension
import com.welsanor.messaging.v2.data.Attachment

/**
 * The file sent with a message, by its id on the server:
 * `<attachment id="f1" name="photo.jpg" size="2048" type="image/jpeg" attachmentType="0"/>`.
 */
class AttachmentPacketExtension() : ImExtension("attachment") {

    constructor(attachment: Attachment) : this() {
        setAttribute("id", attachment.id)
        setAttribute("name", attachment.name)
        setAttribute("size", attachment.size.toString())
        setAttribute("type", attachment.fileType)
        setAttribute("attachmentType", attachment.attachmentType.toString())
    }

    /**
     * A missing or non-numeric size or attachmentType becomes 0. The message id is not on the
     * element, so the caller supplies it.
     */
    fun toAttachment(messageId: String): Attachment = Attachment(
        messageId,
        attribute("id"),
        attribute("size").toLongOrNull() ?: 0L,
        attribute("name"),
        attribute("type"),
        attribute("attachmentType").toIntOrNull() ?: 0
    )
}
