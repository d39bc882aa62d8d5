/*
 * Checks deleting a conversation from the chat tab. The conversation must leave the list, and it
 * must come back exactly once when the other user writes again. The list is read through rows(),
 * which idles the main looper on every call, so each wait sees fresh layout.
 */
package com.welsanor.messaging

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Deleting a conversation: on the chat tab the user long-presses the conversation and clears it;
 * it leaves the list, and the notice to the user's own address adds no conversation.
 */
@RunWith(RobolectricTestRunner::class)
class DeleteConversationJobTest {

    private val stub = StubServerRule()
    private val world = ChatWorld(stub.server, "1002")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(world)

    @Test
    fun aClearedConversationLeavesTheList() {
        val bo = world.peer("1002")
        world.signIn()
        world.write(bo, "Still on for lunch?", "lunch-1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.menu_chat_layout).performClick()
        val list = main.findViewById<RecyclerView>(R.id.chatsList)
        // write waited only for storage, and the list still fills asynchronously.
        waitFor { rows(list).size == 1 }

        rows(list)[0].performLongClick()
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 0 of the options is expected to open a confirmation dialog; idling lets it show
        // before it is fetched as the latest dialog.
        options.listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The row must disappear once the delete is confirmed.
        waitFor { rows(list).isEmpty() }
        // the other user writes again: the conversation comes back, and the notice to the user's
        // own address, handled before it, has added none
        world.write(bo, "Hello again", "lunch-2")
        waitFor { rows(list).isNotEmpty() }
        // Exactly one row after the new message means the notice to the user's own address added
        // no second conversation.
        assertEquals(1, rows(list).size)
    }
}
