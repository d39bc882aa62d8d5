package com.welsanor.messaging

import com.welsanor.frsipmobile.AppHost
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.stub.backend.StubBackend
import com.welsanor.stub.backend.waitFor
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chat jobs' two users on prosody (tools/xmpp-server.sh): the app signs in as 1001 on the
 * login screen, and a Smack client plays 1002 ("Bo" in the PBX's phonebook).
 */
class ChatPair(private val server: StubBackend) {

    private val dir: File = Files.createTempDirectory("xmpp").toFile()
    val received = CopyOnWriteArrayList<String>()
    lateinit var peer: XMPPTCPConnection
    val app get() = RuntimeEnvironment.getApplication()
    val repository get() = MessageRepository.getInstance(app)

    private fun xmppServer(vararg args: String) {
        val process = ProcessBuilder(listOf("tools/xmpp-server.sh") + args).inheritIO().start()
        check(process.waitFor() == 0) { "tools/xmpp-server.sh ${args.joinToString(" ")} failed" }
    }

    /** Both users exist, the other one is online and the app's user has signed in. */
    fun signIn() {
        xmppServer("start", dir.path, "localhost")
        xmppServer("adduser", dir.path, "1001", "secret", "localhost")
        xmppServer("adduser", dir.path, "1002", "other", "localhost")
        server.chat().setDomain("localhost")
        server.addUser("1001", "secret")
        server.addUser("1002", "other")
        peer = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword("1002", "other").setXmppDomain("localhost").setHost("127.0.0.1")
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build())
        peer.connect().login()
        ChatManager.getInstanceFor(peer).addIncomingListener { _, message, _ -> received.add(message.body) }
        AppHost.signIn(server, "1001", "secret")
        AppHost.runStartedServices()
        // online: the app has said so and asked for what the server kept
        waitFor { server.requests().any { it.path.endsWith("get/im/messages") } }
    }

    /** The other user writes [body] to the app's user; it is stored under [id]. */
    fun write(body: String, id: String) {
        val message = Message(JidCreate.entityBareFrom("1001@localhost"), body)
        message.stanzaId = id
        ChatManager.getInstanceFor(peer).chatWith(JidCreate.entityBareFrom("1001@localhost")).send(message)
        waitFor { repository.hasMessage(id) }
    }

    fun stop() {
        if (::peer.isInitialized) peer.disconnect()
        xmppServer("stop", dir.path)
    }
}
