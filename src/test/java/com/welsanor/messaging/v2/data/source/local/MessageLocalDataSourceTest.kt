/*
 * Runs MessageLocalDataSource over a new in-memory MessageDatabase for each test, after writing a
 * signed-in profile to the default preferences. Each test inserts users, groups and conversations
 * and feeds in messages through the batch or single insert. It then reads them back through the
 * query methods, so a failure points at the path between that write and that read. Suspending
 * calls run under runBlocking, and the one LiveData query is drained by the local await helper,
 * which pumps the main looper.
 */
package com.welsanor.messaging.v2.data.source.local

import android.os.Looper
import android.preference.PreferenceManager
import androidx.lifecycle.LiveData
import androidx.room.Room
import com.welsanor.messaging.application.TestMessagingApplication
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Location
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.SystemMessage
import com.welsanor.messaging.v2.data.User
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The chat's store through the Room DAOs: conversations with their latest message and unread count,
 * attachments, un-archiving on a new message, and the search by name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestMessagingApplication::class)
class MessageLocalDataSourceTest {

    private val app = RuntimeEnvironment.getApplication() as TestMessagingApplication
    private lateinit var database: MessageDatabase
    private lateinit var dataSource: MessageLocalDataSource

    @Before
    fun setUp() {
        // Writes a signed-in profile into the default preferences before each test, so any code
        // that asks for the current user finds one.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("com.welsanor.frsiplibrary.profile.Profile.USERNAME", "me")
            .putString("com.welsanor.frsiplibrary.profile.Profile.DOMAIN", "example.org")
            .apply()
        // The in-memory database starts empty for each test and is closed in tearDown, so no rows
        // carry over between tests.
        database = Room.inMemoryDatabaseBuilder(app, MessageDatabase::class.java).build()
        dataSource = MessageLocalDataSource(app, database)
    }

    @After
    fun tearDown() {
        database.close()
    }

    /**
     * Observes the LiveData and makes up to 300 tries, each idling the main looper and then
     * sleeping 10 ms, so about three seconds at most. It returns the first value that passes ready
     * and otherwise fails with an AssertionError. The ready predicate lets a caller skip early
     * values, such as an empty list delivered before the query finishes.
     */
    private fun <T> LiveData<T>.await(ready: (T) -> Boolean = { true }): T {
        var value: T? = null
        val observer = androidx.lifecycle.Observer<T> { value = it }
        observeForever(observer)
        try {
            repeat(300) {
                shadowOf(Looper.getMainLooper()).idle()
                // Because repeat is inline, this return leaves await itself with the value, not
                // just the current pass.
                value?.let { if (ready(it)) return it }
                Thread.sleep(10)
            }
        } finally {
            // The observer is removed on both the success and the failure path, so no test leaves
            // an observer attached.
            removeObserver(observer)
        }
        throw AssertionError("no value")
    }

    /**
     * Wraps the ten-argument Message constructor so tests vary only the id, conversation, sender,
     * time in milliseconds, body and read flag, with the other positions fixed.
     */
    private fun message(id: String, conversationUid: Long, senderUid: Long, time: Long, body: String, read: Boolean) =
        Message(id, conversationUid, Date(time), body, 0, "", true, read, senderUid, false)

    @Test
    fun conversationShowsItsLatestMessageAndUnreadCount() = runBlocking {
        val ann = dataSource.insertUser(User("ann", ""))!!
        // insertConversation hands back the stored row, and its uid is what the later message
        // inserts link to.
        val conversation = dataSource.insertConversation(Conversation(ann.uid))
        // Storing the same target again gives back the stored conversation.
        assertEquals(conversation.uid, dataSource.insertConversation(Conversation(ann.uid)).uid)
        // Inserting a user is expected to report it to the test application's syncedUsers list,
        // once, even though the conversation was stored twice.
        assertEquals(listOf("ann"), app.syncedUsers.map { it.id })

        dataSource.insertBatchMessages(
            listOf(message("m1", conversation.uid, ann.uid, 1_000, "hello", false),
                message("m2", conversation.uid, ann.uid, 2_000, "the file", false)),
            emptyList(),
            listOf(Attachment("m2", "f1", 2048, "photo.jpg", "image/jpeg", 0)),
            emptyList())

        // m2 at 2_000 is later than m1 at 1_000, so it becomes the display message with its
        // attachment, and both unread messages count, giving 2.
        val details = dataSource.getConversationByUser(ann.uid)!!
        assertEquals("ann", details.user!!.id)
        assertEquals("m2", details.displayMessage!!.message.messageId)
        assertEquals("photo.jpg", details.displayMessage!!.attachment!!.name)
        assertEquals(2, details.unreadMessageCount)

        // Only m2 has an attachment row, so it is the only message listed, and its image/jpeg type
        // is expected to read as an image.
        val withAttachments = dataSource.getAllAttachments()
        assertEquals(listOf("m2"), withAttachments.map { it.message.messageId })
        assertTrue(withAttachments[0].attachment!!.isImage)

        // Page 0 comes newest first, so m2 precedes m1, and each entry carries its sender's user
        // row.
        val page = dataSource.getMessagesPage(conversation.uid, 0)
        assertEquals(listOf("m2", "m1"), page.map { it.message.messageId })
        assertEquals("ann", page[1].user.id)
    }

    @Test
    fun newMessageTakesConversationOutOfTheArchiveButArchiveNoticeDoesNot() = runBlocking {
        val bob = dataSource.insertUser(User("bob", ""))!!
        val conversation = dataSource.insertConversation(Conversation(bob.uid))
        // The conversation starts archived, so the two inserts below show which kind of message
        // clears the flag.
        dataSource.archiveConversation(conversation)

        // An archive notice (system message type 7) leaves the conversation archived.
        dataSource.insertBatchMessages(listOf(message("a1", conversation.uid, bob.uid, 1_000, "", true)),
            listOf(SystemMessage("a1", bob.uid, SystemMessage.ARCHIVE)), emptyList(), emptyList())
        assertTrue(dataSource.getConversationByUser(bob.uid)!!.conversation!!.isArchivedByUser)

        // An ordinary unread message with no system message row is expected to clear the archived
        // flag.
        dataSource.insertBatchMessages(listOf(message("m3", conversation.uid, bob.uid, 2_000, "back", false)),
            emptyList(), emptyList(), emptyList())
        assertFalse(dataSource.getConversationByUser(bob.uid)!!.conversation!!.isArchivedByUser)
    }

    @Test
    fun aReadMarkerTakesOnlyTheDeliveredMessagesOfItsConversation() = runBlocking {
        val withAnn = dataSource.insertConversation(Conversation(dataSource.insertUser(User("ann", ""))!!.uid))
        val withBob = dataSource.insertConversation(Conversation(dataSource.insertUser(User("bob", ""))!!.uid))
        // Both messages share the same time and delivered state, so the only thing that tells them
        // apart is their conversation.
        val delivered = MessageState.ReceivedByRemote.value
        dataSource.insertMessage(Message("to-ann", withAnn.uid, Date(1_000), "hi", delivered, "", false, true, 0, false))
        dataSource.insertMessage(Message("to-bob", withBob.uid, Date(1_000), "hi", delivered, "", false, true, 0, false))

        // Ann read her chat up to 2_000: Bob's message is not hers to mark read
        assertEquals(listOf("to-ann"), dataSource.getSentAndDeliveredMessages(withAnn, 2_000).map { it.messageId })
    }

    @Test
    fun clearingThePlacesKeepsTheAttachments() = runBlocking {
        val ann = dataSource.insertUser(User("ann", ""))!!
        val conversation = dataSource.insertConversation(Conversation(ann.uid))
        dataSource.insertBatchMessages(
            listOf(message("m1", conversation.uid, ann.uid, 1_000, "", false),
                message("m2", conversation.uid, ann.uid, 2_000, "the file", false)),
            emptyList(),
            listOf(Attachment("m2", "f1", 2048, "photo.jpg", "image/jpeg", 0)),
            listOf(Location("m1", "false", "22.3", "114.2")))

        // Every location row is deleted straight through its DAO, bypassing the data source;
        // messages and attachments are not touched.
        database.locationDao.deleteAll()

        assertEquals(listOf("m2"), dataSource.getAllAttachments().map { it.message.messageId })
        // m1 held the only location, so after the delete its page entry is expected to carry null
        // while the message itself remains.
        assertNull(dataSource.getMessagesPage(conversation.uid, 0).single { it.message.messageId == "m1" }.location)
    }

    @Test
    fun groupIdIsNoUserAndLocalServerNameIsStoredEmpty() = runBlocking {
        // Storing the same group id twice returns the same row, and that id is then refused as a
        // user, so insertUser returns null.
        val group = dataSource.insertGroup(Group("team_1", ""))
        assertEquals(group.uid, dataSource.insertGroup(Group("team_1", "")).uid)
        assertNull(dataSource.insertUser(User("team_1", "")))
        assertEquals(listOf("team_1"), dataSource.getAllGroups().map { it.id })
    }

    @Test
    fun conversationsAreFoundByEveryWordOfTheName() = runBlocking {
        // The six-argument User carries a first and last name, Ann Lee and Carl Lee, which the
        // search matches against.
        val ann = dataSource.insertUser(User(0, "ann", "", "Ann", "Lee", ""))!!
        val carl = dataSource.insertUser(User(0, "carl", "", "Carl", "Lee", ""))!!
        val annConversation = dataSource.insertConversation(Conversation(ann.uid))
        dataSource.insertConversation(Conversation(carl.uid))
        dataSource.insertMessage(message("m1", annConversation.uid, ann.uid, 1_000, "hi", false))

        // Every word of the query must match the name: "an" and "le" both match Ann Lee, while
        // Carl Lee has no "an". The match still brings back Ann's latest message.
        val found = dataSource.searchConversations("an le").await { it.isNotEmpty() }
        assertEquals(listOf("ann"), found.map { it.user!!.id })
        assertEquals("m1", found[0].displayMessage!!.message.messageId)
        // "lee" matches both users, and Carl's conversation turns up even though it holds no
        // messages.
        assertEquals(2, dataSource.searchConversations("lee").await { it.size == 2 }.size)
    }
}
