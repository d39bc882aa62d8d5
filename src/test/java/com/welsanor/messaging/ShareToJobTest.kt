/*
 * Shares a text file into the app the way another app would, with an ACTION_SEND intent whose
 * stream extra is the file's Uri. The test then picks the peer's row in the share screen's
 * conversation list, builds the conversation screen from the intent that tap started, and waits
 * until a row shows the file's name.
 */
package com.welsanor.messaging

import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.share.to.ShareToActivity
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Sharing to a chat: a file shared from another app opens the share screen, which lists the
 * conversations; the one chosen opens with the file in it.
 */
@RunWith(RobolectricTestRunner::class)
class ShareToJobTest {

    private val stub = StubServerRule()
    private val world = ChatWorld(stub.server, "1002")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(world)

    @Test
    fun aSharedFileLandsInTheChosenConversation() {
        val bo = world.peer("1002")
        world.signIn()
        // The incoming message gives the peer a conversation, which is what makes one row appear
        // in the share screen.
        world.write(bo, "Send me the notes", "notes-1")
        val notes = File(world.app.cacheDir, "notes.txt").apply { writeText("agenda") }

        // The type and the stream extra are what a sharing app sets; the file is a real file in
        // the cache directory, so it can be read when it is shared.
        val share = Robolectric.buildActivity(ShareToActivity::class.java, Intent(Intent.ACTION_SEND)
            .setClass(world.app, ShareToActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes))).setup().get()
        // The list may not be inflated or filled yet; `?.let … == true` treats a missing list the
        // same as a list that is not ready.
        waitFor { share.findViewById<RecyclerView>(R.id.chatsList)?.let { rows(it).size == 1 } == true }
        row(share.findViewById(R.id.chatsList), "1002").performClick()
        // The screen opened by the row tap is built from the same intent, so it carries the chosen
        // conversation and the shared file.
        val withBo = Robolectric.buildActivity(MessageListActivity::class.java,
            shadowOf(share).nextStartedActivity).setup().get()

        val messages = withBo.findViewById<RecyclerView>(R.id.listMessages)
        // The check passes as soon as any message row shows the file's name.
        waitFor { rows(messages).any { shows(it, "notes.txt") } }
    }
}
