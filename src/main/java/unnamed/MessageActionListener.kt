/*
 * Receives taps on message rows as adapter positions, which the screen maps back to its own list;
 * only onReplyClick passes a message id in place of a position.
 */
package unnamed

import android.view.View

/**
 * What a tap on a row of a conversation's message list asks of the screen (MessageAdapter).
 */
interface MessageActionListener {
    /** A message that could not be sent was tapped: send it again. */
    fun onFailedMessageClick(position: Int)

    fun onImageClick(position: Int)

    fun onLocationClick(position: Int)

    fun onAudioClick(position: Int)

    /** A downloaded file was tapped: open it. */
    fun onFileClick(position: Int)

    /** A file not downloaded yet was tapped: fetch it. */
    fun onDownloadClick(position: Int)

    /**
     * The view is the row that was pressed, passed along with its position.
     */
    fun onMessageLongClick(view: View, position: Int)

    /** The quoted message above a reply was tapped: show it. */
    fun onReplyClick(replyId: String)
}
