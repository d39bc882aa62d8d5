/*
 * Replies live in default SharedPreferences under one key, as a JSON array of strings. getReplies
 * falls back to the default_quick_replies resource only while that key is absent. The constructor
 * draws the chips at once, and refresh rebuilds every chip from storage.
 */
package unnamed

import android.content.Context
import android.preference.PreferenceManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.welsanor.messaging.R
import org.json.JSONArray

/**
 * The quick replies offered over a conversation's input, one chip each, and a last chip to edit
 * them. The replies are kept per device ([getReplies], [saveReplies]); the app's defaults until
 * the user changes them.
 */
class ReplyChipGroup(
    private val context: Context,
    private val chipGroup: ChipGroup,
    private val listener: ReplyChipListener
) {

    init {
        refresh()
    }

    /** Shows the replies kept now. */
    fun refresh() {
        chipGroup.removeAllViews()
        getReplies(context).forEach { reply ->
            val chip = Chip(context)
            chip.text = reply
            chip.setOnClickListener { listener.onReplySelected(reply) }
            chipGroup.addView(chip)
        }
        // The edit chip always comes last and is present even when there are no replies.
        val edit = Chip(context)
        edit.text = context.getString(R.string.edit_quick_replies)
        edit.setOnClickListener { listener.onEditReplies() }
        chipGroup.addView(edit)
    }

    companion object {
        private const val KEY = "unnamed.ReplyChipGroup.REPLIES"

        @JvmStatic
        fun getReplies(context: Context): List<String> {
            val saved = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null)
                ?: return context.resources.getStringArray(R.array.default_quick_replies).toList()
            // Once anything has been saved, even an empty list, the stored "[]" is read as no
            // replies rather than as the defaults.
            val array = JSONArray(saved)
            return (0 until array.length()).map { array.getString(it) }
        }

        @JvmStatic
        fun saveReplies(context: Context, replies: List<String>) {
            val array = JSONArray()
            // Blank entries are dropped and the rest trimmed: "  Hi ", " ", "OK" saves
            // ["Hi","OK"].
            replies.filter { it.isNotBlank() }.forEach { array.put(it.trim()) }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, array.toString()).apply()
        }
    }
}
