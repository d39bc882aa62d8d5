package com.welsanor.messaging

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.share.to.ShareToActivity
import com.welsanor.messaging.ChatPair.Companion.names
import com.welsanor.messaging.ChatPair.Companion.row
import com.welsanor.messaging.ChatPair.Companion.rows
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Forwarding: in one conversation the user long-presses a message, forwards it and picks another
 * conversation, listed by its user's name in the phonebook; the message reaches that user.
 */
@RunWith(RobolectricTestRunner::class)
class ForwardMessageJobTest {

    @get:Rule
    val stub = StubServerRule()

    private val chat by lazy { ChatPair(stub.server) }

    @After
    fun stop() = chat.stop()

    @Test
    fun aForwardedMessageReachesTheChosenConversation() {
        val (bo, cy) = chat.signIn("1002", "1003")
        cy.write("Hi there", "hi-1")
        bo.write("Meet at five", "five-1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.menu_chat_layout).performClick()
        val conversations = main.findViewById<RecyclerView>(R.id.chatsList)
        // the phonebook the main screen fetched names the conversations
        waitFor { names(conversations).sorted() == listOf("Bo", "Cy") }
        row(conversations, "Bo").performClick()
        val withBo = Robolectric.buildActivity(MessageListActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()

        val messages = withBo.findViewById<RecyclerView>(R.id.listMessages)
        waitFor { rows(messages).isNotEmpty() }
        rows(messages).last().findViewById<View>(R.id.llParentMessage).performLongClick()
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        val forward = (0 until options.listView.adapter.count).first {
            options.listView.adapter.getItem(it) == withBo.getString(R.string.forward) }
        options.listView.performItemClick(null, forward, 0)
        shadowOf(Looper.getMainLooper()).idle()

        val share = Robolectric.buildActivity(ShareToActivity::class.java,
            shadowOf(withBo).nextStartedActivity).setup().get()
        val targets = share.findViewById<RecyclerView>(R.id.chatsList)
        waitFor { rows(targets).size == 2 }
        row(targets, "Cy").performClick()
        Robolectric.buildActivity(MessageListActivity::class.java, shadowOf(share).nextStartedActivity).setup()

        waitFor { cy.received.isNotEmpty() }
        assertEquals(listOf("Meet at five"), cy.received)
    }
}
