package com.welsanor.messaging

import android.content.Intent
import android.widget.EditText
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.messaging.util.XmppConnectionUtils
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.await
import com.welsanor.stub.backend.waitFor
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smack.ConnectionConfiguration
import org.jxmpp.jid.impl.JidCreate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Chatting: signed in, the app's messaging service logs in to the chat server (Debian's prosody,
 * started here by tools/xmpp-server.sh) and fetches what the server kept while the user was away;
 * a text typed in a conversation and sent reaches the other user, whose answer is stored.
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobTest {

    @get:Rule
    val stub = StubServerRule()

    private val dir: File = Files.createTempDirectory("xmpp").toFile()

    private fun xmppServer(vararg args: String) {
        val process = ProcessBuilder(listOf("tools/xmpp-server.sh") + args).inheritIO().start()
        check(process.waitFor() == 0) { "tools/xmpp-server.sh ${args.joinToString(" ")} failed" }
    }

    @After
    fun stopServer() = xmppServer("stop", dir.path)

    @Test
    fun aSentTextReachesTheOtherUser() {
        xmppServer("start", dir.path, "localhost")
        xmppServer("adduser", dir.path, "1001", "secret", "localhost")
        xmppServer("adduser", dir.path, "1002", "other", "localhost")
        stub.server.chat().setDomain("localhost")
        stub.server.addUser("1001", "secret")
        stub.server.addUser("1002", "other")
        stub.server.chat().keepMessage("1001", "1002@localhost", "1001@localhost",
            "<message xmlns='jabber:client' id='kept-1' type='chat' from='1002@localhost' to='1001@localhost'>" +
                "<body>Are you there?</body></message>", System.currentTimeMillis() - 60_000)

        val received = CopyOnWriteArrayList<String>()
        val peer = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword("1002", "other").setXmppDomain("localhost").setHost("127.0.0.1")
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build())
        peer.connect().login()
        ChatManager.getInstanceFor(peer).addIncomingListener { _, message, _ -> received.add(message.body) }

        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        val app = RuntimeEnvironment.getApplication()
        waitFor { XmppConnectionUtils.getInstance(app).isConnected() }

        val repository = MessageRepository.getInstance(app)
        waitFor { repository.hasMessage("kept-1") }
        assertEquals("Are you there?", await { repository.dataSource.getMessage("kept-1") }!!.body)
        val details = await {
            val other = repository.dataSource.insertUser(User(0, "1002", "", "Bo", "", ""))!!
            repository.dataSource.insertConversation(Conversation(other.uid))
            repository.dataSource.getConversationByUser(other.uid)!!
        }
        val chat = Robolectric.buildActivity(MessageListActivity::class.java,
            Intent(app, MessageListActivity::class.java).putExtra("conversation_detail", details)).setup().get()
        chat.findViewById<EditText>(R.id.sendText).setText("Lunch at noon?")
        chat.findViewById<android.view.View>(R.id.flSend).performClick()

        waitFor { received.isNotEmpty() }
        assertEquals(listOf("Lunch at noon?"), received)

        // the answer arrives while the user is online and is stored
        val answer = org.jivesoftware.smack.packet.Message(JidCreate.entityBareFrom("1001@localhost"), "Yes, at noon")
        answer.stanzaId = "answer-1"
        ChatManager.getInstanceFor(peer).chatWith(JidCreate.entityBareFrom("1001@localhost")).send(answer)
        waitFor { repository.hasMessage("answer-1") }
        assertEquals("Yes, at noon", await { repository.dataSource.getMessage("answer-1") }!!.body)
        peer.disconnect()
    }
}
