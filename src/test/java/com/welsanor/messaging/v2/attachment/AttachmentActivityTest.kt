/*
 * Fills the message store with one conversation that holds four messages: a picture, a voice clip,
 * a PDF and one without an attachment. It then opens the media screen for that conversation and
 * waits until its grid has items. Only the picture and the PDF are expected, so the count is 2,
 * and the toolbar title must be "Media List".
 */
package com.welsanor.messaging.v2.attachment

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.application.TestMessagingApplication
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.data.Conversation
import com.welsanor.messaging.v2.data.Message
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.MessageMediaViewModel

/**
 * The media of a conversation: the grid lists its pictures and files, not its voice clips.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestMessagingApplication::class)
class AttachmentActivityTest {

    private val app = RuntimeEnvironment.getApplication() as TestMessagingApplication

    @Test
    fun gridShowsTheConversationsMediaWithoutVoiceClips() = runBlocking {
        // The profile's user and domain are stored first, so the repository knows who the local
        // user is.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("com.welsanor.frsiplibrary.profile.Profile.USERNAME", "dora")
            .putString("com.welsanor.frsiplibrary.profile.Profile.DOMAIN", "example.org")
            .apply()
        // The test writes through the same repository instance that the screen reads, so the
        // screen sees these rows.
        val data = MessageRepository.getInstance(app).dataSource
        val eve = data.insertUser(User("eve", ""))!!
        val conversation = data.insertConversation(Conversation(eve.uid))
        // Only the id and the time change between messages; every message belongs to eve's
        // conversation.
        fun message(id: String, time: Long) = Message(id, conversation.uid, Date(time), "", 0, "", true, true, eve.uid, false)
        // Attachments are tied to messages by id. v1 carries the audio file, and t1 has no
        // attachment, so only p1 and f1 should reach the grid.
        data.insertBatchMessages(
            listOf(message("p1", 1_000), message("v1", 2_000), message("f1", 3_000), message("t1", 4_000)),
            emptyList(),
            listOf(Attachment("p1", "a1", 100, "beach.jpg", "image/jpeg", 0),
                Attachment("v1", "a2", 200, "note.m4a", "audio/mp4", 1),
                Attachment("f1", "a3", 300, "plan.pdf", "application/pdf", 0)),
            emptyList())
        val details = data.getConversationByUser(eve.uid)!!
        val shown = data.getMessageDetailsById("p1")!!

        val intent = Intent(app, AttachmentActivity::class.java)
            .putExtra(MessageMediaViewModel.MESSAGE_DETAIL, shown)
            .putExtra(MessageMediaViewModel.CONVERSATION_DETAIL, details)
            .putExtra(MessageMediaViewModel.POSITION, -2)
        // The screen draws its own toolbar, so it runs in a theme without the window's action bar.
        val controller = Robolectric.buildActivity(AttachmentActivity::class.java, intent)
        // The theme is set on the activity before setup creates it, because a theme set after its
        // views are inflated does not apply to them.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()

        var list: RecyclerView? = null
        // Once the adapter has items, return@repeat skips the sleep for that round; the remaining
        // rounds still run, but they only idle the looper.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            list = activity.findViewById(R.id.rv_attachment_list)
            if ((list?.adapter?.itemCount ?: 0) > 0) return@repeat
            Thread.sleep(10)
        }
        // Two items mean the picture and the PDF; the voice clip and the message with no
        // attachment are both left out.
        assertEquals(2, list!!.adapter!!.itemCount)
        assertEquals("Media List", activity.supportActionBar!!.title)
    }
}
