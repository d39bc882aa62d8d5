/*
 * Drives archiving end to end against a stub server with a message archive. A message is already
 * kept on the server before sign-in, so it shows as a conversation in the chat list. A long press
 * on that row archives the conversation, which drops it from the list. In the archived chats list,
 * opened from the chat settings, the same long press brings it back. The chat list must then show
 * the conversation again.
 */
package com.welsanor.messaging

import android.os.Looper
import android.view.View
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.settings.SettingsCategoryActivity
import com.welsanor.messaging.v2.archive.list.ArchiveListActivity
import com.welsanor.messaging.v2.conversation.list.ConversationListFragment
import com.welsanor.settings.v2.RootSettingsCategoryActivity
import android.content.Intent
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ChatSettingFragment

/**
 * Archive: where the server keeps an archive of messages, a conversation is archived from the
 * chat list's options and comes back from the archived chats under settings.
 */
@RunWith(RobolectricTestRunner::class)
class ArchiveJobTest {
    /**
     * The server and the chat world are plain fields, so the RuleChain below can set their order.
     */
    private val stub = StubServerRule()
    private val world = ChatWorld(stub.server, "1002")

    /**
     * The stub server is the outer rule, so it starts before the chat world and stops after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(world)

    /** The last message of each conversation the list shows, once laid out. */
    private fun shown(list: RecyclerView): List<String> {
        // The main looper is idled first, so pending list updates are applied before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        // Positions without a view holder are skipped, and a row without a message view counts as
        // "".
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it) }
            .map { (it.itemView.findViewById<android.widget.TextView>(R.id.tvMessage)?.text ?: "").toString() }
    }

    private fun longPressRowOf(list: RecyclerView, name: String, option: Int) {
        // indexOfFirst gives -1 when no row matches; the view holder lookup then returns null and
        // the !! fails the test.
        val position = shown(list).indexOfFirst { it.contains(name) }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        chooseInDialog(option)
    }

    @Test
    fun aConversationIsArchivedAndBroughtBack() {
        // The archive setting must be on before sign-in, since the app reads the user's settings
        // when it signs in.
        stub.server.user("1001")!!.settings.put("messageArchive", true)
        // The message is dated a minute ago, so it is an existing message when the app loads its
        // conversations.
        stub.server.chat().keepMessage("1001", "1002@localhost", "1001@localhost",
            "<message xmlns='jabber:client' id='kept-1' type='chat' from='1002@localhost' to='1001@localhost'>" +
                "<body>Hello from 1002</body></message>", System.currentTimeMillis() - 60_000)
        val login = world.signIn()

        // The login screen may start other activities first, so the search is for the MainActivity
        // intent.
        val started = generateSequence { shadowOf(login).nextStartedActivity }
            .first { it.component?.className == MainActivity::class.java.name }
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        main.findViewById<View>(R.id.menu_chat_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The chat tab must hold exactly one ConversationListFragment.
        val chats = main.supportFragmentManager.fragments.filterIsInstance<ConversationListFragment>().single()
        val list = chats.requireView().findViewById<RecyclerView>(R.id.chatsList)
        waitFor { shown(list).any { it.contains("Hello from 1002") } }

        // Archive, from the conversation's options
        longPressRowOf(list, "Hello from 1002", 0)
        waitFor { shown(list).none { it.contains("Hello from 1002") } }

        // Settings → Chat (the settings tab's Chat row, shown where the server keeps archives;
        // the tab itself needs the device's ringtone, which Robolectric has not) → Archived chats
        val category = Robolectric.buildActivity(SettingsCategoryActivity::class.java,
            Intent(main, SettingsCategoryActivity::class.java).putExtra("type", RootSettingsCategoryActivity.Category.CHAT))
            .setup().get()
        val chatSettings = category.supportFragmentManager.fragments.filterIsInstance<ChatSettingFragment>().single()
        // Clicking the preference starts the archived chats screen, which is built from that
        // started intent.
        chatSettings.findPreference<Preference>("preference_archived_chats")!!.performClick()
        val archive = Robolectric.buildActivity(ArchiveListActivity::class.java,
            shadowOf(category).nextStartedActivity).setup().get()
        val archived = archive.findViewById<RecyclerView>(R.id.chatsList)
        waitFor { shown(archived).any { it.contains("Hello from 1002") } }
        longPressRowOf(archived, "Hello from 1002", 0)
        // Bringing the conversation back empties the archive list.
        waitFor { shown(archived).isEmpty() }

        // back in the chat list
        main.findViewById<View>(R.id.menu_chat_layout).performClick()
        // Back on the chat tab, the conversation shows again.
        waitFor { shown(list).any { it.contains("Hello from 1002") } }
    }
}
