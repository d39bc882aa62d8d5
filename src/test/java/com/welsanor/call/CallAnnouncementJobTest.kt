package com.welsanor.call

import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.settings.SettingsCategoryActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.StubSipPeer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/**
 * The spoken caller: in the call settings the user turns on announcing the caller; the next call
 * that comes in is announced by voice.
 */
@RunWith(RobolectricTestRunner::class)
class CallAnnouncementJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun anIncomingCallIsAnnouncedOnceTheSwitchIsOn() {
        val app = RuntimeEnvironment.getApplication()
        stub.server.addUser("1001", "secret")
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        // the device's speech engine is ready (Robolectric leaves that to the test)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // the device's default ringtone, which the settings show by its title
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
            ShadowMediaPlayer.MediaInfo(1000, 0))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.menu_settings_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<android.view.View>(R.id.llCall).performClick()
        var opened = shadowOf(app).nextStartedActivity
        while (opened.component?.className != SettingsCategoryActivity::class.java.name) {
            opened = shadowOf(app).nextStartedActivity
        }
        val settings = Robolectric.buildActivity(SettingsCategoryActivity::class.java, opened).setup().get()
        val fragment = settings.fragment as PreferenceFragmentCompat
        fragment.findPreference<SwitchPreference>(app.getString(R.string.pref_call_announcement))!!.performClick()

        StubSipPeer.incomingCall(LinphoneManager.getCore(), "sip:1002@localhost")
        waitFor { shadowOf(tts).lastSpokenText != null }
        val spoken = shadowOf(tts).lastSpokenText
        assertTrue(spoken, spoken.startsWith("Incoming call from"))
    }
}
