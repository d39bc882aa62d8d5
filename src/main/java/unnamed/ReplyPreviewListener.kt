package unnamed

/**
 * What the preview of the message being replied to tells its screen.
 */
interface ReplyPreviewListener {
    /** The reply was given up. */
    fun onReplyCancelled()

    /** The quoted message was tapped: show it in the list. */
    fun onReplyPreviewClicked(replyId: String)
}
