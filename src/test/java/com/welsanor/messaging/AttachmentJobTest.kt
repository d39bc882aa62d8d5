/*
 * Drives attachment flows end to end against the stub backend and the local chat server. User 1001
 * sends a picked file and a recorded clip to peer 1002. The peer's Smack client collects every
 * message that carries an attachment element, and each upload is fetched back over HTTP and
 * compared byte for byte. Then 1002 sends a file whose bytes the stub already holds. The test taps
 * that row, waits for the download to finish, and checks that both the info screen and the
 * attachment browser count two attachments.
 */
package com.welsanor.messaging

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.messaging.v2.attachment.AttachmentActivity
import com.welsanor.messaging.v2.data.Attachment
import com.welsanor.messaging.v2.one.to.one.info.OneToOneInfoActivity
import android.view.View
import android.widget.TextView
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.await
import com.welsanor.stub.backend.waitFor
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jxmpp.jid.impl.JidCreate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AttachmentPacketExtension
import unnamed.ImageFileDirectory
import unnamed.MessageViewHolder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Attachments: a file picked in a chat is uploaded and reaches the other user, who downloads it;
 * a file the other user sends is downloaded from its row and listed in the conversation's
 * attachment browser; a recorded voice clip goes out as a clip.
 */
@RunWith(RobolectricTestRunner::class)
class AttachmentJobTest {
    /**
     * The stub is used both by the rule chain and by the download helper, and ChatWorld gets its
     * server so users and contacts land on the same backend the app talks to.
     */
    private val stub = StubServerRule()
    private val world = ChatWorld(stub.server, "1002")

    /**
     * outerRule starts the stub before the chat world and stops it after, which ChatWorld needs
     * because its before step registers users and the chat domain on that server.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(world)

    /**
     * Smack returns null when the stanza has no attachment element in that namespace, so the
     * listener uses this to tell file messages from plain texts.
     */
    private fun attachment(stanza: Stanza) =
        stanza.getExtension<AttachmentPacketExtension>("attachment", "http://www.welsanor.com/im")

    /**
     * Fetches a stored attachment from the stub as the receiving user would, sending that user's
     * app token in the header; readBytes reads to end of stream, so the whole file is returned for
     * the byte comparison.
     */
    private fun download(fileId: String, token: String): ByteArray {
        val url = URL(stub.server.getBaseUrl() + "get/im/attachment?fileid=$fileId&download=1")
        val connection = url.openConnection() as HttpURLConnection
        connection.setRequestProperty("X-frSIP-App-Token", token)
        return connection.inputStream.use { it.readBytes() }
    }

    @Test
    fun filesGoBothWays() {
        val app = RuntimeEnvironment.getApplication()
        val peer = world.peer("1002")
        val received = CopyOnWriteArrayList<Message>()
        // the other app reads a file message by its attachment (it may have no text)
        peer.addAsyncStanzaListener({ if (attachment(it) != null) received.add(it as Message) }, StanzaTypeFilter.MESSAGE)
        world.signIn()
        val chat = world.openChat("1002")
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

        // the user picks a file: File in the attachment options, then the system's file chooser
        val report = File(app.cacheDir, "report.pdf").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        // The attachment button opens a list dialog whose item 0 is taken here as the file option;
        // the chooser it starts is checked just below.
        chat.findViewById<View>(R.id.flAttachment).performClick()
        chooseInDialog(0)
        // The chooser is started for a result, so the test answers it itself with receiveResult,
        // handing back the file's Uri as the picked file.
        val chooser = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(report)))
        // Upload and message send run asynchronously, so the test polls until the peer's listener
        // has stored the stanza.
        waitFor { received.isNotEmpty() }
        // The name and server id come from the message's attachment element, and the id is then
        // downloaded with the token that signing in 1002 on the stub returns.
        val sent = attachment(received[0])!!.toAttachment(received[0].stanzaId)
        assertEquals("report.pdf", sent.name)
        assertArrayEquals(report.readBytes(), download(sent.id, stub.server.signIn("1002")))

        // a recorded voice clip (the recorder has written its file) goes out as a clip
        val clip = File(ImageFileDirectory.audioDirectory(), "clip.m4a").apply { writeBytes(ByteArray(800) { 7 }) }
        // Calling onAudioRecorded directly skips the recorder screen, so the clip file must
        // already exist in the audio directory.
        chat.onAudioRecorded(clip.path)
        // received keeps arrival order, so index 1 is the clip and index 0 stays the pdf.
        waitFor { received.size == 2 }
        val voice = attachment(received[1])!!.toAttachment(received[1].stanzaId)
        assertEquals(1, voice.attachmentType)
        assertArrayEquals(clip.readBytes(), download(voice.id, stub.server.signIn("1002")))

        // the other user sends a file: uploaded by the other app, then the message names it
        val minutes = ByteArray(2048) { (it * 3).toByte() }
        // The bytes are stored on the stub under file id p1 before any message names them, so the
        // app can download them as soon as it reads the attachment element.
        stub.server.chat().addAttachment("p1", minutes)
        val message = Message(JidCreate.entityBareFrom("1001@localhost"), Message.Type.chat)
        message.stanzaId = "file-1"
        // With an empty body, the attachment element is the message's only content.
        message.body = ""
        // The element carries the file id p1, the size 2048 and the name minutes.pdf, which the
        // download checks below depend on.
        message.addExtension(AttachmentPacketExtension(Attachment("file-1", "p1", 2048, "minutes.pdf", "application/pdf", 0)))
        ChatManager.getInstanceFor(peer).chatWith(JidCreate.entityBareFrom("1001@localhost")).send(message)
        val repository = MessageRepository.getInstance(app)
        // Waiting on the repository ensures the message is stored before the list is searched for
        // its row.
        waitFor { repository.hasMessage("file-1") }

        // its row, tapped, downloads it
        val list = chat.findViewById<RecyclerView>(R.id.listMessages)
        var row: MessageViewHolder? = null
        // Robolectric does not lay the list out by itself, so each poll measures it and lays it
        // out in a 1000 by 4000 box, which binds view holders; positions without a bound holder
        // give null and are skipped.
        waitFor {
            list.measure(0, 0); list.layout(0, 0, 1000, 4000)
            row = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it) as? MessageViewHolder }
                .firstOrNull { it.messageDetails.message.messageId == "file-1" }
            row != null
        }
        // Tapping the row starts the download, and polling on the length waits until all 2048
        // bytes are written, not just until the file appears.
        row!!.parentMessageLayout.performClick()
        val file = File(ImageFileDirectory.incomingDirectory(), "minutes.pdf")
        waitFor { file.length() == 2048L }
        assertArrayEquals(minutes, file.readBytes())

        // the conversation's attachment browser (its info screen's media row) lists it
        shadowOf(chat).clickMenuItem(R.id.info)
        // The info screen was started for a result, so the test builds it from that recorded
        // intent itself.
        val info = Robolectric.buildActivity(OneToOneInfoActivity::class.java,
            shadowOf(chat).nextStartedActivityForResult.intent).setup().get()
        // The media count and the browser's grid are both filled asynchronously, so each is polled
        // rather than read once.
        waitFor { info.findViewById<TextView>(R.id.tvMediaCount).text.toString() == "2" }
        info.findViewById<View>(R.id.rlMedia).performClick()
        val browser = Robolectric.buildActivity(AttachmentActivity::class.java,
            shadowOf(info).nextStartedActivity).setup().get()
        val grid = browser.findViewById<RecyclerView>(R.id.rv_attachment_list)
        waitFor { grid.adapter?.itemCount == 2 }
    }
}
