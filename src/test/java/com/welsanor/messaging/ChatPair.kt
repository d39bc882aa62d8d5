package com.welsanor.messaging

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.stub.backend.StubBackend
import com.welsanor.stub.backend.waitFor
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.json.JSONObject
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chat jobs' users on prosody (tools/xmpp-server.sh): the app signs in as 1001 on the login
 * screen, and Smack clients play the other users, 1002 (Bo) and 1003 (Cy).
 */
class ChatPair(private val server: StubBackend) {

    /** Another user, online with a Smack client; [received] holds the texts it got. */
    inner class Peer(val id: String) {
        val received = CopyOnWriteArrayList<String>()
        val connection: XMPPTCPConnection = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(id, "pw$id").setXmppDomain("localhost").setHost("127.0.0.1")
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build())

        /** Writes [body] to the app's user; it is stored under [stanzaId]. */
        fun write(body: String, stanzaId: String) {
            val message = Message(JidCreate.entityBareFrom("1001@localhost"), body)
            message.stanzaId = stanzaId
            ChatManager.getInstanceFor(connection).chatWith(JidCreate.entityBareFrom("1001@localhost")).send(message)
            waitFor { repository.hasMessage(stanzaId) }
        }
    }

    private val dir: File = Files.createTempDirectory("xmpp").toFile()
    private val peers = ArrayList<Peer>()
    val app get() = RuntimeEnvironment.getApplication()
    val repository get() = MessageRepository.getInstance(app)

    private fun xmppServer(vararg args: String) {
        val process = ProcessBuilder(listOf("tools/xmpp-server.sh") + args).inheritIO().start()
        check(process.waitFor() == 0) { "tools/xmpp-server.sh ${args.joinToString(" ")} failed" }
    }

    /** The users exist, the others ([others]) are online and the app's user has signed in. */
    fun signIn(vararg others: String = arrayOf("1002")): List<Peer> {
        xmppServer("start", dir.path, "localhost")
        server.chat().setDomain("localhost")
        for (id in listOf("1001") + others) {
            xmppServer("adduser", dir.path, id, if (id == "1001") "secret" else "pw$id", "localhost")
        }
        server.addUser("1001", "secret")
        for (id in others) {
            server.addUser(id, "pw$id")
            server.contacts().addContact(JSONObject().put("firstname", NAMES.getValue(id)).put("imuser", id).put("extension", id))
            val peer = Peer(id)
            peer.connection.connect().login()
            ChatManager.getInstanceFor(peer.connection).addIncomingListener { _, message, _ -> peer.received.add(message.body) }
            peers.add(peer)
        }
        AppHost.signIn(server, "1001", "secret")
        AppHost.runStartedServices()
        // online: the app has said so and asked for what the server kept
        waitFor { server.requests().any { it.path.endsWith("get/im/messages") } }
        return peers
    }

    fun stop() {
        peers.forEach { it.connection.disconnect() }
        xmppServer("stop", dir.path)
    }

    companion object {
        /** The other users' names in the PBX's phonebook. */
        val NAMES = mapOf("1002" to "Bo", "1003" to "Cy")

        /** The rows a list shows once it is laid out. */
        fun rows(list: RecyclerView): List<View> {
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
    }
}
