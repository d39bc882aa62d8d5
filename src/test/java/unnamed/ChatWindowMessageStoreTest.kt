/*
 * Feeds two messages to the store behind the chat window and checks what it lists back, that a
 * read flag can be set, and that a deletion removes the message.
 */
package unnamed

import android.preference.PreferenceManager
import com.welsanor.messaging.application.TestMessagingApplication
import com.welsanor.messaging.model.MessageState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date

/**
 * The chat window's messages live in the message store: a text the user sends to a contact is
 * listed in that conversation (oldest first), read flags are kept, and a deleted message is gone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestMessagingApplication::class)
class ChatWindowMessageStoreTest {

    private val app = RuntimeEnvironment.getApplication() as TestMessagingApplication

    /**
     * Before each test the default preferences hold a username and domain under the profile keys,
     * so the code under test has a current account.
     */
    @Before
    fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("com.welsanor.frsiplibrary.profile.Profile.USERNAME", "carol")
            .putString("com.welsanor.frsiplibrary.profile.Profile.DOMAIN", "example.org")
            .apply()
    }

    @Test
    fun sentMessagesAreListedReadAndDeleted() {
        val store = l20.V(app)
        // The second message is dated 1 s after the first, carries a different read argument, and
        // names "m1" as its last argument.
        store.E0(y40("m1", false, "bob", "", Date(1_000L), "hello", true, ""))
        store.E0(y40("m2", false, "bob", "", Date(2_000L), "are you there?", false, "m1"))

        val listed = store.g0("bob", "")
        // Both messages must come back for that contact in the order of their dates. A contact
        // with no messages gives an empty list.
        assertEquals(listOf("m1", "m2"), listed.map { it.b })
        assertEquals("are you there?", listed[1].g)
        assertEquals("m1", listed[1].f())
        assertEquals(MessageState.Idle.value, listed[1].e())
        assertFalse(listed[1].j)
        assertTrue(store.g0("dave", "").isEmpty())

        // After the flag is set, the message read back by its id must show it.
        store.M0("m2", true)
        assertTrue(store.d0("m2")!!.j)

        // The deletion must report success, after which the message is gone by id and from the
        // contact's list.
        assertTrue(store.x("m1"))
        assertNull(store.d0("m1"))
        assertEquals(listOf("m2"), store.g0("bob", "").map { it.b })
    }
}
