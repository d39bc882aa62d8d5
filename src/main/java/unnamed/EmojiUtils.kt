/*
 * Thin helpers around EmojiconTextView: the emoji size follows the view's text size in pixels,
 * truncated to an Int, and parse returns its input unchanged.
 */
package unnamed

import com.rockerhieu.emojicon.EmojiconTextView

/**
 * Emojis in the names shown over group messages (EmojiconTextView draws them as pictures).
 */
object EmojiUtils {

    /** Draws the view's emojis at the size of its text. */
    @JvmStatic
    fun applyEmojiFont(view: EmojiconTextView, context: android.content.Context) {
        view.setEmojiconSize(view.textSize.toInt())
    }

    /** The text as the view is given it; the view replaces the emojis. */
    @JvmStatic
    fun parse(text: String): CharSequence = text

    /** Redraws the view's emojis (after its size changed). */
    @JvmStatic
    fun refreshEmoji(view: EmojiconTextView) {
        // Assigning the same text again makes the view redo its emoji replacement.
        view.text = view.text
    }
}
