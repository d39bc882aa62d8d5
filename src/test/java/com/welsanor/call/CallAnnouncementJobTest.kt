package com.welsanor.call

import android.speech.tts.TextToSpeech
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.welsanor.frsipMobile.R
import com.welsanor.settings.SettingsTab
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.StubSipPeer
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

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
        val main = SettingsTab.open(stub.server, "1001", "secret")
        // the device's speech engine (the call service's) is ready (Robolectric leaves that to the test)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val settings = SettingsTab.category(main, R.id.llCall)
        val fragment = settings.fragment as PreferenceFragmentCompat
        fragment.findPreference<SwitchPreference>(app.getString(R.string.pref_call_announcement))!!.performClick()

        StubSipPeer.incomingCall(LinphoneManager.getCore(), "sip:1002@localhost")
        waitFor { shadowOf(tts).lastSpokenText != null }
        val spoken = shadowOf(tts).lastSpokenText
        assertTrue(spoken, spoken.startsWith("Incoming call from"))
        LinphoneManager.destroy() // the call service stops
        assertTrue(shadowOf(tts).isShutdown)
    }
}
