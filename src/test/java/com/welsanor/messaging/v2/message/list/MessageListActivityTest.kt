/*
 * Seeds a two-message conversation through the app's repository, opens MessageListActivity on it
 * and checks the heading and the order of the rendered message bodies. The conversation details
 * are built first and handed to the activity as an intent extra. The test then pumps the main
 * looper until the adapter holds both messages. Finally it lays out the list so that view holders
 * exist for the checks.
 */
package com.welsanor.messaging.v2.message.list

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import com.welsanor.messaging.application.TestMessagingApplication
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

@RunWith(RobolectricTestRunner::class)
@Config(application = TestMessagingApplication::class)
class MessageListActivityTest {

    private val app = RuntimeEnvironment.getApplication() as TestMessagingApplication

    @Test
    fun conversationOpensWithItsMessagesOldestAtTheTop() {
        // The signed-in profile is written before the repository is first fetched below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("com.welsanor.frsiplibrary.profile.Profile.USERNAME", "me")
            .putString("com.welsanor.frsiplibrary.profile.Profile.DOMAIN", "example.org")
            .apply()
        // The rows go in through the app-wide repository returned by getInstance, not through a
        // private database built by the test.
        val store = MessageRepository.getInstance(app).dataSource
        // runBlocking is needed because the data source calls suspend; the block's result is the
        // conversation details handed to the activity.
        val details = runBlocking {
            val ann = store.insertUser(User(0, "ann", "", "Ann", "Lee", ""))!!
            val conversation = store.insertConversation(Conversation(ann.uid))
            store.insertBatchMessages(listOf(
                Message("m1", conversation.uid, Date(1_000), "Lunch today?", 0, "", true, false, ann.uid, false),
                Message("m2", conversation.uid, Date(2_000), "At noon", 0, "", true, false, ann.uid, false)),
                emptyList(), emptyList(), emptyList())
            store.getConversationByUser(ann.uid)!!
        }

        // The details object goes whole into the conversation_detail extra, which the activity
        // reads on start.
        val intent = Intent(app, MessageListActivity::class.java).putExtra("conversation_detail", details)
        val activity = Robolectric.buildActivity(MessageListActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.listMessages)
        // Messages load asynchronously, so each of the 100 passes idles the looper and, until the
        // adapter holds two items, sleeps 20 ms, about two seconds in all.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if ((list.adapter?.itemCount ?: 0) >= 2) return@repeat
            Thread.sleep(20)
        }
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind holders for its
        // first positions, which findViewHolderForAdapterPosition needs.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)

        // The heading joins the user's first and last names, Ann and Lee.
        assertEquals("Ann Lee", activity.findViewById<TextView>(R.id.windowHeading).text.toString())
        assertEquals(2, list.adapter!!.itemCount)
        val bodies = (0 until 2).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvBody).text.toString()
        }
        // m1 at 1_000 is expected at position 0 and m2 at 2_000 at position 1, the oldest at the
        // top.
        assertEquals(listOf("Lunch today?", "At noon"), bodies)
    }
}
