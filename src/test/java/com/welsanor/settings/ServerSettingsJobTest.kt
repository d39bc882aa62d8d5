package com.welsanor.settings

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * What the server states at sign-in shows on the settings tab: the user's name over their number,
 * and the numbering plan and chat archive rows of the features the server has on.
 */
@RunWith(RobolectricTestRunner::class)
class ServerSettingsJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun theSettingsShowWhatTheServerStates() {
        val user = stub.server.addUser("1001", "secret")
        user.firstName = "Ann"
        user.lastName = "Smith"
        user.settings.put("numberingPlan", true).put("messageArchive", true)
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
            Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(1000, 0))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.menu_settings_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Ann Smith", main.findViewById<TextView>(android.R.id.title).text.toString())
        assertEquals("1001", main.findViewById<TextView>(android.R.id.summary).text.toString())
        assertTrue(main.findViewById<View>(R.id.llNumbering).isShown)
        assertTrue(main.findViewById<View>(R.id.llChat).isShown)
    }
}
