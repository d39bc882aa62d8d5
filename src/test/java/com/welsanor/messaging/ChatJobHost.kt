/*
 * Shared setup for the chat job tests. ChatWorld is a JUnit rule that starts a local XMPP server
 * through a shell script and creates user 1001 and the other users on both that server and the
 * stub backend. It then adds the other users to the phonebook. Tests use it to connect Smack
 * peers, sign the app in, have peers write or join group rooms, create groups through the screens
 * and open one-to-one chats. The top-level helpers tap list dialogs and read laid-out RecyclerView
 * rows on the main looper. ChatWorld must sit inside the stub server's rule, because before()
 * calls that server.
 */
package com.welsanor.messaging

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.login.LoginActivity
import com.welsanor.messaging.extensions.GroupPacketExtension
import com.welsanor.messaging.extensions.ImExtension
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.create.conversation.CreateConversationActivity
import com.welsanor.messaging.v2.create.conversation.CreateConversationViewModel
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.stub.backend.StubBackend
import com.welsanor.stub.backend.await
import com.welsanor.stub.backend.waitFor
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import unnamed.Room
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chat jobs' world: prosody (tools/xmpp-server.sh) with the users 1001 (the app's user) and
 * the others, each other user played by a Smack client, as the other app would be, and named in
 * the PBX's phonebook.
 */
class ChatWorld(private val server: StubBackend, private vararg val others: String) : ExternalResource() {
    /**
     * Each world gets its own temporary directory, passed to every script call so start, adduser
     * and stop all act on the same server instance.
     */
    private val dir: File = Files.createTempDirectory("xmpp").toFile()
    /**
     * Every connected peer is kept here so after() can disconnect it before the server is stopped.
     */
    private val peers = ArrayList<XMPPTCPConnection>()
    /**
     * Read anew on each access, so it always gives the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the script with its output sent to the test's console; waitFor blocks until the script
     * exits, and check throws IllegalStateException on any nonzero status, failing the rule.
     */
    private fun xmppServer(vararg args: String) {
        val process = ProcessBuilder(listOf("tools/xmpp-server.sh") + args).inheritIO().start()
        check(process.waitFor() == 0) { "tools/xmpp-server.sh ${args.joinToString(" ")} failed" }
    }

    /**
     * The chat domain is set on the stub before the users are added. Each user's password is pw
     * followed by the id, so 1002 gets pw1002, which both peer() and signIn() rely on.
     */
    override fun before() {
        xmppServer("start", dir.path, "localhost")
        server.chat().setDomain("localhost")
        for (user in listOf("1001") + others) {
            xmppServer("adduser", dir.path, user, "pw$user", "localhost")
            server.addUser(user, "pw$user")
        }
        // Only the other users go into the phonebook, and NAMES.getValue throws
        // NoSuchElementException for an id outside the map, so others must be drawn from its keys.
        for (user in others) {
            server.contacts().addContact(JSONObject().put("firstname", NAMES.getValue(user)).put("imuser", user).put("extension", user))
        }
    }

    /**
     * Peers are disconnected first, while the server still runs, and then the server is stopped.
     */
    override fun after() {
        peers.forEach { it.disconnect() }
        xmppServer("stop", dir.path)
    }

    /** The other user, signed in to the chat server. */
    fun peer(user: String): XMPPTCPConnection = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
        .setUsernameAndPassword(user, "pw$user").setXmppDomain("localhost").setHost("127.0.0.1")
        .setResource("phone").setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build())
        .also { peers.add(it); it.connect().login() }

    /** The texts [peer] gets in its one-to-one chats from now on. */
    fun received(peer: XMPPTCPConnection): List<String> = CopyOnWriteArrayList<String>().also { texts ->
        ChatManager.getInstanceFor(peer).addIncomingListener { _, message, _ -> texts.add(message.body) }
    }

    /** [peer] writes [body] to the app's user; it is stored under [stanzaId]. */
    fun write(peer: XMPPTCPConnection, body: String, stanzaId: String) {
        // The message is addressed to the app's user at the bare address 1001@localhost.
        val message = Message(JidCreate.entityBareFrom("1001@localhost"), body)
        // A fixed stanza id lets callers look up the stored copy in the repository.
        message.stanzaId = stanzaId
        ChatManager.getInstanceFor(peer).chatWith(JidCreate.entityBareFrom("1001@localhost")).send(message)
        // This returns only once the app has stored the message, so callers can act on it right
        // away.
        waitFor { MessageRepository.getInstance(app).hasMessage(stanzaId) }
    }

    /**
     * 1001 signs in on the login screen (on a device whose storage is mounted); the messaging
     * service logs in to the chat server and asks for what the server kept.
     */
    fun signIn(): LoginActivity {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val login = AppHost.signIn(server, "1001", "pw1001")
        // Under Robolectric, started services run only when asked, so they are run here before the
        // connection is awaited.
        AppHost.runStartedServices()
        waitFor { XmppConnectionUtils.getInstance(app).isConnected() }
        // Seeing the get/im/messages request shows the app has asked for kept messages, so tests
        // can then wait for those messages to be stored.
        waitFor { server.requests().any { it.path.endsWith("get/im/messages") } }
        return login
    }

    /** The ids of the other users whose app joined a room on the app's invitation. */
    val joined = CopyOnWriteArrayList<String>()

    /** The rooms the other users were invited to. */
    val rooms = CopyOnWriteArrayList<String>()

    /** The other user's app: joins a room when invited, and keeps the texts said there. */
    fun joinOnInvitation(peer: XMPPTCPConnection, said: MutableList<String>) {
        // The listener runs on Smack's threads, which is why callers pass thread-safe lists.
        peer.addAsyncStanzaListener({ stanza ->
            val invite = stanza.getExtension<GroupPacketExtension>("group", ImExtension.NAMESPACE)
            // Only a group element with a nonempty room address is treated as an invitation; other
            // messages are ignored.
            if (invite != null && invite.getGroupJid().isNotEmpty()) {
                val room = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(invite.getGroupJid()))
                // The listener is added before joining so texts said right after the join are
                // kept.
                room.addMessageListener { message -> message.body?.let { said.add(it) } }
                // the app's members take their full address as their name in the room
                room.join(Resourcepart.from(peer.user.toString()))
                // joined and rooms are filled only after the join, so createGroup's wait counts a
                // member once that member is really in the room.
                joined.add(peer.user.localpart.toString())
                rooms.add(invite.getGroupJid())
            }
        }, StanzaTypeFilter.MESSAGE)
    }

    /**
     * A new group made on the create screen: the members picked (as the contact list's rows are),
     * its name typed, saved; returns the intent of the group's chat, which the screen opens.
     */
    fun createGroup(name: String, vararg members: String): Intent {
        val create = Robolectric.buildActivity(CreateConversationActivity::class.java,
            Intent(app, CreateConversationActivity::class.java).putExtra("CreateConversationActivity.TYPE", 1)).setup().get()
        // Members are selected through the screen's view model, as tapping contact rows would;
        // each Room gets the full address and the bare id.
        val picking = ViewModelProvider(create)[CreateConversationViewModel::class.java]
        members.forEach {
            picking.onContactSelected(Room("$it@localhost", it))
            // Idling after each pick lets the selection be processed before the next one.
            shadowOf(Looper.getMainLooper()).idle()
        }
        create.findViewById<EditText>(R.id.groupName).setText(name)
        shadowOf(create).clickMenuItem(R.id.action_save)
        // nextStartedActivity consumes recorded intents, so once found the chat intent is kept
        // across polls. generateSequence drains started intents until null, passing over those for
        // other screens.
        var chat: Intent? = null
        waitFor {
            chat = chat ?: generateSequence { shadowOf(create).nextStartedActivity }
                .firstOrNull { it.component?.className == MessageListActivity::class.java.name }
            // Both conditions must hold: the chat screen was started and every member has joined
            // the room.
            chat != null && joined.size >= members.size
        }
        return chat!!
    }

    /** The one-to-one chat with user, as the conversation list opens it. */
    fun openChat(user: String): MessageListActivity {
        val repository = MessageRepository.getInstance(app)
        // Looks the user up by id and inserts it when absent, then does the same for the
        // conversation and rereads it to get its stored details.
        val details = await {
            val other = repository.dataSource.getUser(user, "") ?: repository.dataSource.insertUser(User(0, user, "", user, "", ""))!!
            repository.dataSource.getConversationByUser(other.uid) ?: run {
                repository.dataSource.insertConversation(Conversation(other.uid))
                repository.dataSource.getConversationByUser(other.uid)!!
            }
        }
        // The details are passed under conversation_detail, the extra the chat screen is opened
        // with.
        return Robolectric.buildActivity(MessageListActivity::class.java,
            Intent(app, MessageListActivity::class.java).putExtra("conversation_detail", details)).setup().get()
    }

    /**
     * The keys must cover every id passed as others, or before() fails on getValue.
     */
    companion object {
        /** The other users' names in the PBX's phonebook. */
        val NAMES = mapOf("1002" to "Bo", "1003" to "Cy")
    }
}

/** Taps item [which] of the list dialog (AppCompat's, as the app builds them) on the screen. */
fun chooseInDialog(which: Int) {
    // check fails with a clear message when the index is outside the dialog's item count.
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    check(which in 0 until dialog.listView.adapter.count) { "no item $which in the dialog" }
    // The click is made with a null view at the given position, and idling the main looper then
    // runs the work it posts.
    dialog.listView.performItemClick(null, which, which.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/** The rows a list shows once it is laid out. */
fun rows(list: RecyclerView): List<View> {
    // Idling for 50 ms runs queued main-looper work so the list binds its rows; only attached
    // child views are returned, so the result holds just the rows laid out on screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** The names the conversation list shows. */
fun names(list: RecyclerView): List<String> =
    rows(list).map { it.findViewById<TextView>(R.id.tvName).text.toString() }

/** Whether [view] or a view in it shows [text]. */
fun shows(view: View, text: String): Boolean = when (view) {
    is TextView -> view.text.toString() == text
    is ViewGroup -> (0 until view.childCount).any { shows(view.getChildAt(it), text) }
    else -> false
}

/** The conversation list's row named [name]. */
fun row(list: RecyclerView, name: String): View = rows(list)[names(list).indexOf(name)]
