/*
 * Opens the quick-reply editor and checks that it starts with the default replies, one per line.
 * It saves edited text containing a blank line and padded spaces, then builds a ReplyChipGroup to
 * check the result. The saved replies come back trimmed, with blanks dropped, followed by an edit
 * chip, and a tapped chip reports its text to the listener.
 */
package com.welsanor.messaging.v2.activity

import android.app.Application
import android.view.ContextThemeWrapper
import android.widget.Button
import android.widget.EditText
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.welsanor.messaging.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ReplyChipGroup
import unnamed.ReplyChipListener

@RunWith(RobolectricTestRunner::class)
class EditReplyMessageActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun editedQuickRepliesReplaceTheDefaultsOverTheConversationInput() {
        val activity = Robolectric.buildActivity(EditReplyMessageActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.etReplies)
        // The defaults are shown joined by "\n", one reply per line.
        assertEquals(app.resources.getStringArray(R.array.default_quick_replies).joinToString("\n"), input.text.toString())

        // The lines "Yes", "", "  Call me  " and "No" are expected to become the three replies
        // "Yes", "Call me" and "No".
        input.setText("Yes\n\n  Call me  \nNo")
        activity.findViewById<Button>(R.id.btnSaveReplies).performClick()
        assertTrue(activity.isFinishing)

        // Chip views need a Material Components theme, so the app context is wrapped in one before
        // the chips are created.
        val themed = ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents_Light)
        val chips = ChipGroup(themed)
        val picked = ArrayList<String>()
        // The group fills the chips when it is constructed, so the children can be read right
        // after this line.
        ReplyChipGroup(themed, chips, object : ReplyChipListener {
            override fun onReplySelected(reply: String) { picked.add(reply) }
            override fun onEditReplies() {}
        })
        val texts = (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() }
        // The edit chip always comes after the saved replies.
        assertEquals(listOf("Yes", "Call me", "No", app.getString(R.string.edit_quick_replies)), texts)
        // Index 1 is the chip "Call me", so the listener should receive exactly that text.
        chips.getChildAt(1).performClick()
        assertEquals(listOf("Call me"), picked)
    }
}
