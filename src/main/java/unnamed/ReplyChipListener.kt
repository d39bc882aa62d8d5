package unnamed

/**
 * What the quick-reply chips tell their screen.
 */
interface ReplyChipListener {
    /** A quick reply was picked: send it. */
    fun onReplySelected(text: String)

    /** The user wants to change the quick replies. */
    fun onEditReplies()
}
