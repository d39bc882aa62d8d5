/*
 * Walks a group through its life. It is created with two members, then used, then renamed; a
 * member is made admin and another removed. The user then leaves the group and deletes it. Peers
 * 1002 and 1003 join on invitation and collect room texts, while every server-side effect is
 * checked on the stub's stored group, found by the unique_id the app posted. Most steps go through
 * GroupInfoActivity, built by hand from the intents the chat screen records, and each change is
 * awaited on the server or the view model because it completes asynchronously.
 */
package com.welsanor.messaging

import android.app.Activity
import android.os.Looper
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.messaging.extensions.GroupPacketExtension
import com.welsanor.messaging.extensions.ImExtension
import com.welsanor.messaging.v2.create.conversation.CreateConversationActivity
import com.welsanor.messaging.v2.create.conversation.CreateConversationViewModel
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.edit.group.name.EditGroupNameDialogActivity
import com.welsanor.messaging.v2.group.info.GroupInfoActivity
import com.welsanor.messaging.v2.group.info.GroupInfoViewModel
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.await
import com.welsanor.stub.backend.waitFor
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.Room
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Groups: a group made on the create screen invites its members, whose apps join its room; a text
 * sent in it reaches them; on the group's info screen the user renames it, makes a member admin,
 * removes another, leaves it, and then deletes it.
 */
@RunWith(RobolectricTestRunner::class)
class GroupJobTest {
    private val stub = StubServerRule()
    private val world = ChatWorld(stub.server, "1002", "1003")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(world)

    /**
     * Builds and sets up the screen that from most recently started, taking the intent off from's
     * record.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

    /**
     * The participant's index in the view model's list is used as its adapter position. The list
     * is laid out first so that holder is bound, and the !! fails if the user is absent. The
     * option index chooses the dialog item: 2 is used for making admin and 1 for removing.
     */
    private fun tapParticipant(info: GroupInfoActivity, user: String, option: Int) {
        val model = ViewModelProvider(info)[GroupInfoViewModel::class.java]
        val list = info.findViewById<RecyclerView>(R.id.groupOccupants)
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        val position = model.getParticipantsList().indexOfFirst { it.user?.id == user }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.rlRoot).performClick()
        chooseInDialog(option)
    }

    @Test
    fun aGroupIsMadeUsedAndLeft() {
        val app = RuntimeEnvironment.getApplication()
        val said2 = CopyOnWriteArrayList<String>()
        val said3 = CopyOnWriteArrayList<String>()
        world.joinOnInvitation(world.peer("1002"), said2)
        world.joinOnInvitation(world.peer("1003"), said3)
        world.signIn()

        // New group: the two contacts picked, a name typed, saved; the members' apps join its room
        val chatIntent = world.createGroup("Lunch club", "1002", "1003")
        // The group's server id comes from the unique_id parameter of the app's last group post.
        val groupId = stub.server.lastRequest("post/im/group")!!.param("unique_id")
        assertEquals("Lunch club", stub.server.chat().group(groupId)!!.getString("name"))

        // a text in the group reaches both members
        val chat = Robolectric.buildActivity(MessageListActivity::class.java, chatIntent).setup().get()
        chat.findViewById<EditText>(R.id.sendText).setText("Noon at the deli")
        chat.findViewById<View>(R.id.flSend).performClick()
        waitFor { "Noon at the deli" in said2 && "Noon at the deli" in said3 }

        // group info: rename
        shadowOf(chat).clickMenuItem(R.id.info)
        // The info screen was started for a result, so it is built from that recorded intent.
        var info = Robolectric.buildActivity(GroupInfoActivity::class.java, shadowOf(chat).nextStartedActivityForResult.intent).setup().get()
        info.findViewById<View>(R.id.edit_group_name).performClick()
        val rename = next(info, EditGroupNameDialogActivity::class.java)
        rename.findViewById<EditText>(R.id.et_group_name).setText("Supper club")
        rename.findViewById<Button>(R.id.dialog_btn_sure).performClick()
        // The rename is checked on the server first, then on the still-open info screen.
        waitFor { stub.server.chat().group(groupId)!!.getString("name") == "Supper club" }
        waitFor { info.findViewById<TextView>(R.id.groupName).text.toString() == "Supper club" }

        // make 1002 admin, remove 1003
        tapParticipant(info, "1002", 2)
        // The member lists are JSON arrays, so membership is checked on their string form.
        waitFor { stub.server.chat().group(groupId)!!.getJSONArray("admins").toString().contains("1002") }
        tapParticipant(info, "1003", 1)
        waitFor { !stub.server.chat().group(groupId)!!.getJSONArray("members").toString().contains("1003") }
        // The removed member must also leave the info screen's own list.
        waitFor { ViewModelProvider(info)[GroupInfoViewModel::class.java].getParticipantsList().none { it.user?.id == "1003" } }

        // leave: the server and the room lose the user, the screen closes
        info.findViewById<View>(R.id.leaveGroup).performClick()
        // Leaving finishes the screen, and by then the server no longer lists 1001.
        waitFor { info.isFinishing }
        assertFalse(stub.server.chat().group(groupId)!!.getJSONArray("members").toString().contains("1001"))

        // delete: from the info screen again, confirmed; the conversation is gone
        shadowOf(chat).clickMenuItem(R.id.info)
        // The earlier info screen has finished, so a new one is built from the chat screen.
        info = Robolectric.buildActivity(GroupInfoActivity::class.java, shadowOf(chat).nextStartedActivityForResult.intent).setup().get()
        // The delete control appears asynchronously after leaving, so it is polled for before
        // clicking.
        waitFor { info.findViewById<View>(R.id.clearConversation).visibility == View.VISIBLE }
        info.findViewById<View>(R.id.clearConversation).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { info.isFinishing }
        val repository = MessageRepository.getInstance(app)
        // Deleting marks the stored group conversation as deleted by the user rather than removing
        // it, so the flag is polled; await runs each database query, and the !! fails if the group
        // or its conversation is gone.
        waitFor { await {
            val group = repository.dataSource.getGroup(groupId, "")!!
            repository.dataSource.getConversationByGroup(group.uid)!!.conversation!!.isDeletedByUser
        } }
    }
}
