package com.welsanor.call.voicemail

import android.Manifest
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.welsanor.call.voicemail.data.GreetingType
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.FilePaths
import java.io.File

/**
 * Greetings: on the mailbox screen's greetings tab (the screen the dialer's voicemail entry opens,
 * which waits for the voicemail licence: see VoiceMailJobTest) the user records the busy greeting,
 * which is uploaded when the recording is done, and deletes it again.
 */
@RunWith(RobolectricTestRunner::class)
class GreetingsJobTest {

    @get:Rule
    val stub = StubServerRule()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun RecyclerView.row(position: Int): View {
        measure(0, 0)
        layout(0, 0, 1080, 4000)
        return getChildAt(position)
    }

    @Test
    fun aRecordedGreetingIsUploadedAndDeleted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        stub.server.addUser("1001", "secret")
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        val screen = Robolectric.buildActivity(VoiceMailActivity::class.java).setup().get()
        idle()
        screen.findViewById<TabLayout>(R.id.tlVoicemailType).getTabAt(1)!!.select()
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        val busy = GreetingType.BUSY.ordinal
        waitFor { list.adapter?.itemCount == GreetingType.values().size }

        list.row(busy).findViewById<View>(R.id.btn_record).performClick()
        idle()
        // what the microphone gave
        File(FilePaths.getGreetingDirectory(), "busy.m4a").writeBytes(byteArrayOf(4, 2))
        list.row(busy).findViewById<View>(R.id.tv_done).performClick()
        waitFor { stub.server.voicemail().greeting("1001", "busy") != null }
        assertArrayEquals(byteArrayOf(4, 2), stub.server.voicemail().greeting("1001", "busy"))

        waitFor { list.row(busy).findViewById<View>(R.id.iv_delete).visibility == View.VISIBLE }
        list.row(busy).findViewById<View>(R.id.iv_delete).performClick()
        waitFor { stub.server.voicemail().greeting("1001", "busy") == null }
        waitFor { list.row(busy).findViewById<View>(R.id.iv_delete).visibility == View.GONE }
    }
}
