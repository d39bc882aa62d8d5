/*
 * Turns a stored block flag into the fixed English line shown in the chat.
 */
package unnamed

/**
 * "BlockSystemMessage|true" (or "false"): the user blocked (or unblocked) the other user.
 */
class BlockSystemMessage(text: String) : LegacySystemMessage(null, text) {
    /**
     * toBoolean is true only for "true" in any case; anything else reads as an unblock.
     */
    override fun getText(): String =
        if (field(0).toBoolean()) "You blocked this contact" else "You unblocked this contact"
}
