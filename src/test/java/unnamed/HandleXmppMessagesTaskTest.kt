/*
 * Parses a chat stanza carrying the app's own extensions and runs it through
 * HandleXmppMessagesTask. The test checks what is read from the XML, what ends up in
 * MessageRepository, and what notification is left pending in Messaging. The task runs
 * asynchronously, so the second test polls with main-looper drains before asserting on the stored
 * message, its conversation and the notification.
 */
package unnamed

import android.os.Looper
import android.preference.PreferenceManager
import com.welsanor.messaging.application.TestMessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.extensions.GroupPacketExtension
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smack.packet.DefaultExtensionElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A received chat message as the server sends it: its extensions are read from the XML, and
 * handling it stores the message with its attachment and leaves a notification for the service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestMessagingApplication::class)
class HandleXmppMessagesTaskTest {

    private val app = RuntimeEnvironment.getApplication() as TestMessagingApplication

    /**
     * One incoming chat with a body, an attachment, a reply reference and an unread block giving a
     * timestamp and a read flag. All three extensions use the app's namespace.
     */
    private val incoming = """
        <message xmlns="jabber:client" from="bob@example.org/phone" to="carol@example.org" type="chat" id="s1">
          <body>see the photo</body>
          <attachment xmlns="http://www.welsanor.com/im" id="f1" name="cat.jpg" size="2048" type="image/jpeg" attachmentType="0"/>
          <reply-to xmlns="http://www.welsanor.com/im" id="m0"/>
          <unread xmlns="http://www.welsanor.com/im"><timestamp>1700000000000</timestamp><isRead>false</isRead></unread>
        </message>
    """.trimIndent()

    @Before
    fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("com.welsanor.frsiplibrary.profile.Profile.USERNAME", "carol")
            .putString("com.welsanor.frsiplibrary.profile.Profile.DOMAIN", "example.org")
            .apply()
    }

    @Test
    fun serverExtensionsAreReadFromTheMessage() {
        val message = StanzaParser.parseMessage(incoming)!!
        val attachment = message.getExtension<AttachmentPacketExtension>("attachment", "http://www.welsanor.com/im")
        assertEquals("cat.jpg", attachment.toAttachment("s1").name)
        // The size attribute "2048" is read as a Long.
        assertEquals(2048L, attachment.toAttachment("s1").size)
        assertEquals("m0", message.getExtension<ReplyToPacketExtension>("reply-to", "http://www.welsanor.com/im").getReplyTo())
        // No dedicated type handles the unread block, so it comes back as a
        // DefaultExtensionElement whose child values are read as strings.
        val unread = message.getExtension<DefaultExtensionElement>("unread", "http://www.welsanor.com/im")
        assertEquals("1700000000000", unread.getValue("timestamp"))

        // An invitation written by the app is read back with its members.
        val invite = GroupPacketExtension(GroupPacketExtension.GroupAction.INVITE, listOf(User("ann", ""), User("dan", "siteb")), true)
        message.addExtension(invite)
        // Writing the stanza to XML and parsing it again must give back the invite action and each
        // member's id and server name. An empty server name stays "".
        val again = StanzaParser.parseMessage(message.toXML(null).toString())!!
        val group = again.getExtension<GroupPacketExtension>("group", "http://www.welsanor.com/im")
        assertEquals(GroupPacketExtension.GroupAction.INVITE, group.getAction())
        assertEquals(listOf("ann" to "", "dan" to "siteb"), group.getUsers().map { it.id to it.serverName })
    }

    @Test
    fun receivedMessageIsStoredAndNotified() = runBlocking {
        val message = StanzaParser.parseMessage(incoming)!!
        var handled: Boolean? = null
        HandleXmppMessagesTask(app, listOf(message), ChatMessageManager.getInstance(app),
            object : HandleXmppMessagesTask.HandleXmppMessagesResponse {
                override fun onResponse(newMessages: Boolean) {
                    handled = newMessages
                }
            }).start()

        val repository = MessageRepository.getInstance(app)
        // Polls up to 300 times, draining the main looper and sleeping 10 ms each time, so the
        // task's posted work and background writes have about 3 s to finish.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (handled != null && repository.hasMessage("s1")) return@repeat
            Thread.sleep(10)
        }
        assertEquals(true, handled)
        assertTrue(repository.hasMessage("s1"))

        val bob = repository.getUser("bob", "")!!
        val details = repository.dataSource.getConversationByUser(bob.uid)!!
        val stored = details.displayMessage!!
        assertEquals("see the photo", stored.message.body)
        assertEquals("m0", stored.message.replyMessageId)
        // The stored date comes from the unread block's timestamp, taken as milliseconds.
        assertEquals(1_700_000_000_000L, stored.message.dateTime!!.time)
        assertTrue(stored.message.isIncoming)
        assertFalse(stored.message.isRead)
        assertEquals("cat.jpg", stored.attachment!!.name)
        // The message is stored as incoming and unread, with its attachment, and it raises the
        // conversation's unread count to 1.
        assertEquals(1, details.unreadMessageCount)

        // Exactly one notification waits in Messaging, and its bundle carries both the
        // conversation and the message as serializable extras.
        val notifications = Messaging.getInstance().takePendingNotifications()
        assertEquals(1, notifications.size)
        assertEquals("bob", (notifications[0].getSerializable("conversationDetails") as ConversationDetails).user!!.id)
        assertEquals("s1", (notifications[0].getSerializable("messageDetails") as MessageDetails).message.messageId)
    }
}
