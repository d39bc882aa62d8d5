/*
 * Tests the core calling flow against a stub SIP server. The first test does every step by hand:
 * sign in, dial from the main screen, wait for ringing, have the peer answer, open the call screen
 * the app started, then hang up and read the history list. The second checks that a second dial is
 * refused while the first call still rings. The third checks that the echo-calibration dialog,
 * offered when the main screen opens, marks calibration done when continued.
 */
package com.welsanor.call

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.CallScreenActivity
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.StubSipPeer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AppSettings

/**
 * Calling: signed in, the user dials a number on the main screen's dialer and taps call; the call
 * goes out over the SIP account, the call screen opens, and the callee answers. The call screen
 * shows the number, and so does the call's row in the history once it has ended.
 */
@RunWith(RobolectricTestRunner::class)
class CallJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aDialledNumberIsCalledAndAnswered() {
        stub.server.addUser("1001", "secret")
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the main screen finish its startup work before the dialer is used.
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<EditText>(R.id.Adress).setText("1002")
        main.findViewById<android.view.View>(R.id.flAudioCall).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The call button starts services, which Robolectric only runs when asked, so this comes
        // before waiting for the call.
        AppHost.runStartedServices()
        val core = LinphoneManager.getCore()
        // The core's first call must reach OutgoingRinging before the peer can answer it.
        waitFor { core.calls.isNotEmpty() && core.calls[0].state == Call.State.OutgoingRinging }
        val call = core.calls[0]
        assertEquals("1002", call.remoteAddress.username)
        StubSipPeer.answer(call)
        waitFor { call.state == Call.State.StreamsRunning }

        val app = RuntimeEnvironment.getApplication()
        // Skips past earlier started activities, such as the main screen's, until the call
        // screen's intent turns up; the loop ends at null if it never started.
        var started = shadowOf(app).nextStartedActivity
        while (started != null && started.component?.className != CallScreenActivity::class.java.name) {
            started = shadowOf(app).nextStartedActivity
        }
        assertEquals(CallScreenActivity::class.java.name, started?.component?.className)
        // the device binds the call screen to the app's call service
        val serviceClass = (app as org.linphone.RootApplication).callServiceClass
        val service = Robolectric.buildService(serviceClass).create().get()
        // Binding is registered by component here, so the call screen's bindService to that class
        // reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, serviceClass), service.onBind(android.content.Intent(app, serviceClass)))
        // Built from the started intent so the screen gets the extras the app put in it.
        val screen = Robolectric.buildActivity(CallScreenActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1002", screen.findViewById<TextView>(R.id.tvName).text.toString())

        StubSipPeer.hangUp(call)
        waitFor { call.state == Call.State.Released }
        // Switches the main screen to its history tab once the call is released, so the call is
        // there to be listed.
        main.findViewById<android.view.View>(R.id.menu_history_layout).performClick()
        var row: TextView? = null
        // Each poll idles the looper and lays the list out at a fixed 480x800. A RecyclerView only
        // creates view holders after a layout pass, so without it position 0 never has a holder.
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            val list = main.findViewById<RecyclerView>(R.id.rvHistory)
            list?.layout(0, 0, 480, 800)
            row = list?.findViewHolderForAdapterPosition(0)?.itemView?.findViewById(R.id.tvHistoryName)
            row != null
        }
        assertEquals("1002", row!!.text.toString())
    }

    @Test
    fun aSecondNumberIsNotCalledWhileTheFirstRings() {
        val main = CallHost.mainScreen(stub.server, "1001")
        val first = CallHost.dial(main, "1002")
        main.findViewById<EditText>(R.id.Adress).setText("1003")
        // Dialling 1003 while 1002 still rings must be refused.
        main.findViewById<android.view.View>(R.id.flAudioCall).performClick()
        CallHost.idle()
        AppHost.runStartedServices()

        // The refusal shows as a toast with this exact string.
        assertEquals(main.getString(R.string.cant_make_call_when_another_call_is_ringing), ShadowToast.getTextOfLatestToast())
        assertFalse("1003 was called", LinphoneManager.getCore().calls.any { it.remoteAddress.username == "1003" })
        // The first call is ended and released before the test finishes.
        StubSipPeer.hangUp(first)
        waitFor { first.state == Call.State.Released }
    }

    @Test
    fun continuingTheEchoCalibrationMarksItDone() {
        val app = RuntimeEnvironment.getApplication()
        // Calibration is switched on and audio permissions granted before the main screen opens,
        // because the offer is made when that screen starts.
        AppSettings.setEchoCalibrationEnabled(app, true)
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.MODIFY_AUDIO_SETTINGS)
        val main = CallHost.mainScreen(stub.server, "1001")
        // the device has no built-in echo canceller, so the main screen offers the calibration
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnContinue).performClick()
        CallHost.idle()

        assertTrue(AppSettings.isEchoCalibrationDone(app))
        // Continuing leaves the main screen open.
        assertFalse(main.isFinishing)
    }
}
