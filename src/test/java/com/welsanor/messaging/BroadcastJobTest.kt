/*
 * Checks broadcasting to a group. A text sent from the broadcast list reaches both members'
 * clients, and a failed broadcast is delivered when resent. The group status screen shows a text
 * as read once a member's client reports reading the room. Peers 1002 and 1003 join the room on
 * invitation and collect what is said there into said2 and said3, which every wait checks. Because
 * a read notice counts only sent messages, the test first polls the chat list until the text's row
 * is in the Sent state, and only then does 1002 send its read notice.
 */
package com.welsanor.messaging

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.messaging.broadcast.BroadcastListActivity
import com.welsanor.messaging.activities.GroupStatusActivity
import com.welsanor.messaging.v2.message.list.BroadcastMessageListAcitivity
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.jivesoftware.smack.packet.Message
import org.jxmpp.jid.impl.JidCreate
import unnamed.ReadConversationPacketExtension
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.Message as ChatMessage
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.User
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import unnamed.MessageViewHolder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Broadcast lists: the user picks groups on the broadcast list and sends one text to them all, and
 * each member gets it. A broadcast is kept on the broadcast screen only, so the status screen is
 * seen for a text sent in the group's chat: it shows who read it.
 */
@RunWith(RobolectricTestRunner::class)
class BroadcastJobTest {
    private val stub = StubServerRule()
    private val world = ChatWorld(stub.server, "1002", "1003")

    /**
     * The stub must start before the chat world, whose before step adds users and contacts to it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(world)

    /**
     * Collects every TextView's text depth first in child order, so the first entry is the topmost
     * text in the layout, which the final assertion relies on.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aBroadcastReachesEveryGroupMember() {
        val app = RuntimeEnvironment.getApplication()
        val said2 = CopyOnWriteArrayList<String>()
        val said3 = CopyOnWriteArrayList<String>()
        val peer2 = world.peer("1002")
        // Both listeners are registered before sign-in and group creation so no invitation the app
        // sends is missed.
        world.joinOnInvitation(peer2, said2)
        world.joinOnInvitation(world.peer("1003"), said3)
        world.signIn()
        // createGroup returns only after both members have joined the room, so texts said there
        // afterwards can reach them.
        val groupChatIntent = world.createGroup("Team", "1002", "1003")

        // the broadcast list: the group ticked, Broadcast
        val lists = Robolectric.buildActivity(BroadcastListActivity::class.java).setup().get()
        val groups = lists.findViewById<ListView>(R.id.chatsList)
        // The list of groups fills asynchronously; one entry means the new group is shown.
        waitFor { groups.adapter?.count == 1 }
        // performItemClick needs a row view, so getView builds one for position 0, which ticks the
        // only group.
        groups.performItemClick(groups.adapter.getView(0, null, groups), 0, 0)
        shadowOf(lists).clickMenuItem(R.id.action_broadcast)
        // The broadcast screen is built from the intent that the list screen's Broadcast item
        // started.
        val broadcast = Robolectric.buildActivity(BroadcastMessageListAcitivity::class.java,
            shadowOf(lists).nextStartedActivity).setup().get()
        broadcast.findViewById<EditText>(R.id.sendText).setText("Meeting moved to 3 pm")
        broadcast.findViewById<View>(R.id.flSend).performClick()
        waitFor { "Meeting moved to 3 pm" in said2 && "Meeting moved to 3 pm" in said3 }

        // a broadcast text that failed, sent again with the message options' Resend, reaches them
        // too (here, as the chat jobs' app lives on after a test: one app run per test class)
        val failed = ChatMessage("broadcast-failed-1", 0, System.currentTimeMillis(), "Bring the slides", "", 0, false)
        // The message exists only in memory and is set to Failed, so the resend path has a failed
        // broadcast to send again.
        failed.state = MessageState.Failed.value
        broadcast.onResendMessage(MessageDetails(failed, User()))
        waitFor { "Bring the slides" in said2 && "Bring the slides" in said3 }

        // in the group's chat, a text the user sends there; 1002's app shows it and tells the
        // room it read the group
        val chat = Robolectric.buildActivity(MessageListActivity::class.java, groupChatIntent).setup().get()
        chat.findViewById<EditText>(R.id.sendText).setText("Who can make it?")
        chat.findViewById<View>(R.id.flSend).performClick()
        // Only 1002 is checked here because 1002 is the member whose read notice follows.
        waitFor { "Who can make it?" in said2 }
        // once the app has it as sent (a read notice counts only sent messages)
        val list = chat.findViewById<RecyclerView>(R.id.listMessages)
        var row: MessageViewHolder? = null
        // Each poll lays the list out so holders are bound, and a row counts only when it matches
        // both the text and the Sent state.
        waitFor {
            list.measure(0, 0); list.layout(0, 0, 1000, 4000)
            row = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it) as? MessageViewHolder }
                .firstOrNull { it.messageDetails.message.body == "Who can make it?" && it.messageDetails.message.state == MessageState.Sent.value }
            row != null
        }
        // The read notice is a groupchat message to the room the members joined, carrying the room
        // address and the current time in milliseconds as a string.
        val read = Message(JidCreate.entityBareFrom(world.rooms[0]), Message.Type.groupchat)
        read.addExtension(ReadConversationPacketExtension(world.rooms[0], System.currentTimeMillis().toString()))
        peer2.sendStanza(read)

        // the message's status screen: read by 1002
        row!!.parentMessageLayout.performLongClick()
        // The option is found by its label instead of a fixed index, and chooseInDialog's check
        // fails fast if indexOf finds no match and returns -1.
        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        chooseInDialog((0 until options.count).map { options.getItem(it).toString() }.indexOf(app.getString(R.string.message_status)))
        // The status screen is built from the intent the option started.
        val status = Robolectric.buildActivity(GroupStatusActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        val content = status.findViewById<ViewGroup>(R.id.flParent)
        // The status content is laid out on each poll until a line for 1002 appears.
        waitFor {
            content.measure(0, 0); content.layout(0, 0, 1000, 3000)
            texts(content).any { it.startsWith("1002:") }
        }
        // The topmost text in the status layout must be the Read heading, placing 1002 under it.
        assertEquals("Read", texts(content).first())
    }
}
