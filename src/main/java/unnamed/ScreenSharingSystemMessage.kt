/*
 * Field 0 reads as true only for "true" in any letter case; any other text shows the ended text.
 */
package unnamed

/**
 * "ScreenSharingSystemMessage|true" (or "false"): screen sharing started (or ended).
 */
class ScreenSharingSystemMessage(text: String) : LegacySystemMessage(null, text) {
    override fun getText(): String =
        if (field(0).toBoolean()) "Screen sharing started" else "Screen sharing ended"
}
