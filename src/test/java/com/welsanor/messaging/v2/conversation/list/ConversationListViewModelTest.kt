/*
 * Builds a fresh in-memory Room database for each test, with a local profile set, and fills it
 * with three conversations. Bob has two received messages, Ann has one, and Cid has the newest,
 * but Cid's conversation is archived. The view model's conversation LiveData is observed until it
 * holds two entries. The test then checks that they are ordered newest first and that each carries
 * its unread count.
 */
package com.welsanor.messaging.v2.conversation.list

import android.os.Looper
import android.preference.PreferenceManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.room.Room
import com.welsanor.messaging.application.TestMessagingApplication
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.local.MessageDatabase
import com.welsanor.messaging.v2.data.source.local.MessageLocalDataSource
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestMessagingApplication::class)
class ConversationListViewModelTest {

    private val app = RuntimeEnvironment.getApplication() as TestMessagingApplication
    /**
     * A new database is created in setUp and closed in tearDown, so tests share no rows.
     */
    private lateinit var database: MessageDatabase
    private lateinit var dataSource: MessageLocalDataSource

    @Before
    fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("com.welsanor.frsiplibrary.profile.Profile.USERNAME", "me")
            .putString("com.welsanor.frsiplibrary.profile.Profile.DOMAIN", "example.org")
            .apply()
        database = Room.inMemoryDatabaseBuilder(app, MessageDatabase::class.java).build()
        // The data source is tied to this database, so the view model sees only the rows this test
        // inserts.
        dataSource = MessageLocalDataSource(app, database)
    }

    @After
    fun tearDown() {
        database.close()
    }

    /**
     * No lifecycle owner exists here, so the helper observes forever and idles the main looper so
     * that posted values are delivered. It returns the first value that satisfies `ready`. The
     * finally block removes the observer both on return and when the helper fails after 300
     * rounds.
     */
    private fun LiveData<List<ConversationDetails>>.await(ready: (List<ConversationDetails>) -> Boolean): List<ConversationDetails> {
        var value: List<ConversationDetails>? = null
        val observer = Observer<List<ConversationDetails>> { value = it }
        observeForever(observer)
        try {
            repeat(300) {
                shadowOf(Looper.getMainLooper()).idle()
                value?.let { if (ready(it)) return it }
                Thread.sleep(10)
            }
        } finally {
            removeObserver(observer)
        }
        throw AssertionError("no list")
    }

    /**
     * Every message made here comes from the given sender in the given conversation, so each one
     * counts toward that conversation's unread total.
     */
    private fun received(id: String, conversation: Conversation, sender: User, time: Long) =
        Message(id, conversation.uid, Date(time), "hi", 0, "", true, false, sender.uid, false)

    @Test
    fun newestConversationFirstWithItsUnreadCountAndNoArchivedOnes() = runBlocking {
        val ann = dataSource.insertUser(User("ann", ""))!!
        val bob = dataSource.insertUser(User("bob", ""))!!
        val cid = dataSource.insertUser(User("cid", ""))!!
        val withAnn = dataSource.insertConversation(Conversation(ann.uid))
        val withBob = dataSource.insertConversation(Conversation(bob.uid))
        val withCid = dataSource.insertConversation(Conversation(cid.uid))
        // Ann's last message is at 1 000, Bob's at 3 000 and Cid's at 4 000, with Bob holding two
        // messages and the others one each.
        dataSource.insertBatchMessages(
            listOf(received("a1", withAnn, ann, 1_000), received("b1", withBob, bob, 2_000),
                received("b2", withBob, bob, 3_000), received("c1", withCid, cid, 4_000)),
            emptyList(), emptyList(), emptyList())
        // Cid's conversation would sort first by time, so archiving it tests that archived
        // conversations are dropped.
        dataSource.archiveConversation(withCid)

        // Earlier emissions may still be empty or partly loaded, so the test waits for the list
        // with two entries.
        val shown = ConversationListViewModel(dataSource, app).conversations.await { it.size == 2 }

        // Bob's newest message at 3 000 puts him ahead of Ann's at 1 000.
        assertEquals(listOf("bob", "ann"), shown.map { it.user!!.id })
        // The unread counts match each conversation's number of received messages: two for Bob and
        // one for Ann.
        assertEquals(listOf(2, 1), shown.map { it.unreadMessageCount })
    }
}
