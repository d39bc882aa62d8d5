package com.welsanor.call.voicemail

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Voicemail: the dialer offers the mailbox only with the voicemail licence, which the server
 * states to no one, so its entry stays hidden. On the mailbox screen itself (what the entry opens)
 * the user plays a message, which marks it read, marks another read, and deletes it.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceMailJobTest {

    @get:Rule
    val stub = StubServerRule()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun RecyclerView.rows(): List<View> {
        measure(0, 0)
        layout(0, 0, 1080, 1920)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun messagesArePlayedMarkedReadAndDeleted() {
        stub.server.addUser("1001", "secret")
        val mailbox = stub.server.voicemail()
        val older = mailbox.addVoicemail("1001", "Carol", "1003", 3, false, byteArrayOf(3))
        val newer = mailbox.addVoicemail("1001", "Bob", "1002", 5, false, byteArrayOf(5))
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.flVoiceMails).visibility)

        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        val screen = Robolectric.buildActivity(VoiceMailActivity::class.java).setup().get()
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.rows().size == 2 }
        assertEquals(listOf("Bob", "Carol"), list.rows().map { it.findViewById<TextView>(R.id.contact_name).text.toString() })

        list.rows()[0].findViewById<View>(R.id.iv_play_pause).performClick()
        waitFor { stub.server.lastRequest("post/voicemail/read") != null }
        assertEquals(newer, stub.server.lastRequest("post/voicemail/read").param("voicemailId"))
        waitFor { list.rows()[0].findViewById<View>(R.id.iv_unread).visibility == View.GONE }

        screen.findViewById<View>(R.id.tv_edit).performClick()
        idle()
        list.rows()[1].findViewById<View>(R.id.cb_selected).performClick()
        idle()
        screen.findViewById<View>(R.id.tv_mark_as_read).performClick()
        confirm()
        waitFor { stub.server.lastRequest("post/voicemail/read").param("voicemailId") == older }

        screen.findViewById<View>(R.id.tv_delete_all).performClick()
        confirm()
        waitFor { stub.server.lastRequest("delete/voicemail/message") != null }
        assertEquals(older, stub.server.lastRequest("delete/voicemail/message").param("voicemailId"))
        waitFor { list.rows().size == 1 }
    }
}
