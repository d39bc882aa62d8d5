/*
 * Sends two pictures to the other user through the real chat screens: one from the gallery picker
 * and one from the camera, each captioned in the preview. A stub chat server and a peer connection
 * stand in for the network side. The peer counts only messages that carry an attachment extension.
 * Each screen is built from the intent the screen before it started, and its result is handed back
 * by hand. The path runs chat → picker or camera → preview → back to chat, and the test then
 * checks the caption and the byte size that reached the peer.
 */
package com.welsanor.messaging

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.welsanor.frsipMobile.R
import com.welsanor.imagechooser.activity.NativePhotoPickerActivity
import com.welsanor.imagechooser.activity.PreviewImageActivity
import com.welsanor.imagechooser.camera.CameraActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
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
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Pictures: one picked from the gallery and one taken with the camera each go through the
 * preview, where the user writes a caption, and reach the other user with it.
 */
@RunWith(RobolectricTestRunner::class)
class PictureJobTest {
    /**
     * The stub server is created first so that the chat world can be built on its server, with
     * "1002" as the peer it talks to.
     */
    private val stub = StubServerRule()
    private val world = ChatWorld(stub.server, "1002")

    /**
     * RuleChain starts the stub before the world and tears it down after the world, so the world
     * never runs without its server.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(world)

    /** The preview opened by [from]: the caption typed, then Send; [from] gets its result. */
    private fun captionAndSend(from: Activity, caption: String) {
        // Taking the next started-for-result entry removes it from the queue, so each call sees
        // the screen that `from` opened most recently and has not yet been consumed.
        val started = shadowOf(from).nextStartedActivityForResult
        // The preview is built from the very intent `from` used, so it receives the picture extras
        // that `from` put there.
        val preview = Robolectric.buildActivity(PreviewImageActivity::class.java, started.intent).setup().get()
        preview.findViewById<EditText>(R.id.edtCaption).setText(caption)
        preview.findViewById<View>(R.id.fab_send).performClick()
        // The preview's result code and intent are fed back to `from` as if the preview had
        // finished on its own; without this, `from` never learns the caption and never returns its
        // own result.
        shadowOf(from).receiveResult(started.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
    }

    /**
     * Writes a size×size ARGB bitmap as a quality-90 JPEG into the file and returns the same file.
     * For example, 8 gives an 8×8 picture, and the file's byte length is what the attachment size
     * is later compared with.
     */
    private fun jpeg(file: File, size: Int): File = file.apply {
        outputStream().use { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun picturesGoWithTheirCaptions() {
        val app = RuntimeEnvironment.getApplication()
        val peer = world.peer("1002")
        // The stanza listener runs off the test thread, so a copy-on-write list lets waitFor poll
        // it safely. The extension check keeps plain text messages out of the count.
        val received = CopyOnWriteArrayList<Message>()
        peer.addAsyncStanzaListener({ if (it.hasExtension("attachment", "http://www.welsanor.com/im")) received.add(it as Message) },
            StanzaTypeFilter.MESSAGE)
        world.signIn()
        val chat = world.openChat("1002")
        // Permissions are granted before the attachment button is tapped, so neither screen stops
        // to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA)

        // Photo from gallery: the system picker gives a picture, the preview takes its caption
        val photo = jpeg(File(app.cacheDir, "sunset.jpg"), 8)
        chat.findViewById<View>(R.id.flAttachment).performClick()
        // The choice made here must open the photo picker, as the assertion below confirms.
        chooseInDialog(1)
        val pickerStart = shadowOf(chat).nextStartedActivityForResult
        assertEquals(NativePhotoPickerActivity::class.java.name, pickerStart.intent.component?.className)
        val picker = Robolectric.buildActivity(NativePhotoPickerActivity::class.java, pickerStart.intent).setup().get()
        // The picker first starts the system gallery for a result; the test answers that request
        // with RESULT_OK and the photo's file Uri, which is what a gallery would return.
        val gallery = shadowOf(picker).nextStartedActivityForResult
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        captionAndSend(picker, "Sunset at the pier")
        // Passing the picker's result to the chat closes the chain; only then does the chat send
        // the attachment.
        shadowOf(chat).receiveResult(pickerStart.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        // The message reaches the peer asynchronously, so the test waits for it before reading
        // index 0.
        waitFor { received.isNotEmpty() }
        assertEquals("Sunset at the pier", received[0].body)
        val sent = received[0].getExtension<AttachmentPacketExtension>("attachment", "http://www.welsanor.com/im")!!
            .toAttachment(received[0].stanzaId)
        // The attachment's size must equal the file's byte length, so the picture arrives with the
        // size it had on disk.
        assertEquals(photo.length(), sent.size)
        assertEquals("image/jpeg", sent.fileType)

        // Take photo: the camera has saved its picture, the preview takes its caption
        chat.findViewById<View>(R.id.flAttachment).performClick()
        chooseInDialog(2)
        val cameraStart = shadowOf(chat).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, cameraStart.intent.component?.className)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraStart.intent).setup().get()
        val shot = jpeg(File(app.cacheDir, "shot.jpg"), 6)
        // Calling onPictureSaved directly skips the capture itself; from here the camera opens the
        // preview in the same way the picker does.
        camera.onPictureSaved(shot)
        captionAndSend(camera, "Our desk")
        shadowOf(chat).receiveResult(cameraStart.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)

        // The second picture is expected at index 1, so this relies on the peer receiving the two
        // messages in the order they were sent.
        waitFor { received.size == 2 }
        assertEquals("Our desk", received[1].body)
        assertEquals(shot.length(), received[1].getExtension<AttachmentPacketExtension>("attachment",
            "http://www.welsanor.com/im")!!.toAttachment(received[1].stanzaId).size)
    }
}
