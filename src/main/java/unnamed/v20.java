/*
 * Wraps a stored Attachment as an "attachment" extension element for a message. It copies the
 * attachment's fields into attributes and into the public fields the chat row reads. At
 * construction it also checks whether the file is on the device and whether a transfer for its
 * message is running.
 */
package unnamed;


import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.extensions.ImExtension;
import com.welsanor.messaging.v2.data.Attachment;

import java.io.File;

/**
 * The file of a chat window message, sent with the message like {@link AttachmentPacketExtension}
 * ({@code <attachment id="…" name="…" size="…" type="…" attachmentType="…"/>}), and where it is on
 * the device.
 */
public class v20 extends ImExtension {
    public final Attachment attachment;
    /** The MIME type. */
    public String e;
    /** A picture. */
    public boolean f;
    /** The file on the device; null until it is downloaded. */
    public File g;
    /** A smaller copy of the picture; the message store keeps none for a file, so it stays null. */
    public File h;
    /** Still being uploaded or downloaded. */
    public boolean i;
    /** 1 for a voice clip, 0 for any other file. */
    public int k;

    public v20(Attachment attachment, boolean isIncoming) {
        super("attachment");
        this.attachment = attachment;
        setAttribute("id", attachment.getId());
        setAttribute("name", attachment.getName());
        setAttribute("size", String.valueOf(attachment.getSize()));
        setAttribute("type", attachment.getFileType());
        // Numbers are written as decimal strings, because attributes are text.
        setAttribute("attachmentType", String.valueOf(attachment.getAttachmentType()));
        e = attachment.getFileType();
        f = attachment.isImage();
        k = attachment.getAttachmentType();
        File file = attachment.getFile(isIncoming);
        // Only an existing regular file is kept; a path with nothing there leaves g null.
        g = file.isFile() ? file : null;
        // The in-progress flag is read once here and does not change if the transfer ends later.
        i = Messaging.getInstance().attachmentMsgIdsInProgress.containsKey(attachment.getInMessageId());
    }

    /** The file's name. */
    public String a() {
        return attachment.getName();
    }

    public boolean isAudio() {
        return attachment.isAudio();
    }

    public boolean isVideo() {
        return attachment.isVideo();
    }
}
