/*
 * Checks the basic one-to-one path. A message the stub kept for 1001 is stored after sign-in, and
 * a text sent from the chat screen reaches peer 1002. 1002's reply, written while the app is
 * online, is stored as well. The kept message is registered before signIn, because signIn waits
 * for the app's request for kept messages.
 */
package com.welsanor.messaging

import android.widget.EditText
import com.welsanor.frsipMobile.R
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.await
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Chatting: signed in, the app's messaging service logs in to the chat server (Debian's prosody,
 * started here by tools/xmpp-server.sh) and fetches what the server kept while the user was away;
 * a text typed in a conversation and sent reaches the other user, whose answer is stored.
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobTest {

    private val stub = StubServerRule()
    private val world = ChatWorld(stub.server, "1002")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(world)

    @Test
    fun aSentTextReachesTheOtherUser() {
        // The kept message is timestamped one minute in the past, and its id kept-1 is what the
        // repository is later searched for.
        stub.server.chat().keepMessage("1001", "1002@localhost", "1001@localhost",
            "<message xmlns='jabber:client' id='kept-1' type='chat' from='1002@localhost' to='1001@localhost'>" +
                "<body>Are you there?</body></message>", System.currentTimeMillis() - 60_000)
        val peer = world.peer("1002")
        // The listener is registered before sign-in so the sent text cannot arrive before it
        // exists.
        val received = world.received(peer)
        world.signIn()

        val repository = MessageRepository.getInstance(world.app)
        waitFor { repository.hasMessage("kept-1") }
        assertEquals("Are you there?", await { repository.dataSource.getMessage("kept-1") }!!.body)
        val chat = world.openChat("1002")
        chat.findViewById<EditText>(R.id.sendText).setText("Lunch at noon?")
        chat.findViewById<android.view.View>(R.id.flSend).performClick()

        waitFor { received.isNotEmpty() }
        // Comparing the whole list also proves no other text reached 1002.
        assertEquals(listOf("Lunch at noon?"), received)

        // the answer arrives while the user is online and is stored
        world.write(peer, "Yes, at noon", "answer-1")
        // write has already waited for storage, so the body can be read at once.
        assertEquals("Yes, at noon", await { repository.dataSource.getMessage("answer-1") }!!.body)
    }
}
