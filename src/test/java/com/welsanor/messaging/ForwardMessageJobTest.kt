/*
 * Checks forwarding. After 1003 and 1002 each write, the chat tab lists both conversations by
 * their phonebook names. The last message in Bo's conversation is forwarded from its options, and
 * Cy's conversation is chosen on the share screen. Only Cy's client listens, so received must end
 * up holding exactly the forwarded text.
 */
package com.welsanor.messaging

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.share.to.ShareToActivity
import com.welsanor.messaging.v2.message.list.MessageListActivity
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
 * Forwarding: in one conversation the user long-presses a message, forwards it and picks another
 * conversation, listed by its user's name in the phonebook; the message reaches that user.
 */
@RunWith(RobolectricTestRunner::class)
class ForwardMessageJobTest {

    private val stub = StubServerRule()
    private val world = ChatWorld(stub.server, "1002", "1003")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(world)

    @Test
    fun aForwardedMessageReachesTheChosenConversation() {
        val bo = world.peer("1002")
        val cy = world.peer("1003")
        // Registered before sign-in so the forwarded text cannot be missed.
        val received = world.received(cy)
        world.signIn()
        world.write(cy, "Hi there", "hi-1")
        world.write(bo, "Meet at five", "five-1")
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
        // The last row of Bo's conversation is the message Bo wrote, the only one there.
        rows(messages).last().findViewById<View>(R.id.llParentMessage).performLongClick()
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        // The forward option is found by its label; first throws NoSuchElementException if the
        // dialog has no such item.
        val forward = (0 until options.listView.adapter.count).first {
            options.listView.adapter.getItem(it) == withBo.getString(R.string.forward) }
        options.listView.performItemClick(null, forward, 0)
        shadowOf(Looper.getMainLooper()).idle()

        val share = Robolectric.buildActivity(ShareToActivity::class.java,
            shadowOf(withBo).nextStartedActivity).setup().get()
        val targets = share.findViewById<RecyclerView>(R.id.chatsList)
        // The share screen must list both conversations before the target is picked by name.
        waitFor { rows(targets).size == 2 }
        row(targets, "Cy").performClick()
        // Setting up the chat screen from the share screen's intent is what sends the forwarded
        // message, so no further tap is needed.
        Robolectric.buildActivity(MessageListActivity::class.java, shadowOf(share).nextStartedActivity).setup()

        waitFor { received.isNotEmpty() }
        assertEquals(listOf("Meet at five"), received)
    }
}
