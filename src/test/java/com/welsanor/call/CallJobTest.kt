package com.welsanor.call

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.activities.CallScreenActivity
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.login.LoginActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.StubSipPeer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppSettings

/**
 * Calling: signed in, the user dials a number on the main screen's dialer and taps call; the call
 * goes out over the SIP account, the call screen opens, and the callee answers.
 */
@RunWith(RobolectricTestRunner::class)
class CallJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aDialledNumberIsCalledAndAnswered() {
        stub.server.addUser("1001", "secret")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.setup_domain).setText(stub.server.getBaseUrl())
        login.findViewById<EditText>(R.id.setup_username).setText("1001")
        login.findViewById<EditText>(R.id.setup_password).setText("secret")
        login.findViewById<Button>(R.id.setup_apply).performClick()
        waitFor { AppSettings.isLoggedIn(login) }

        runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<EditText>(R.id.Adress).setText("1002")
        main.findViewById<android.view.View>(R.id.flAudioCall).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        runStartedServices()

        val core = LinphoneManager.getCore()
        waitFor { core.calls.isNotEmpty() && core.calls[0].state == Call.State.OutgoingRinging }
        val call = core.calls[0]
        assertEquals("1002", call.remoteAddress.username)
        val app = RuntimeEnvironment.getApplication()
        var started = shadowOf(app).nextStartedActivity
        while (started != null && started.component?.className != CallScreenActivity::class.java.name) {
            started = shadowOf(app).nextStartedActivity
        }
        assertEquals(CallScreenActivity::class.java.name, started?.component?.className)

        StubSipPeer.answer(call)
        runStartedServices()
        waitFor { call.state == Call.State.StreamsRunning }
    }

    /** The host's part: the services the app started run (Robolectric only records the intents). */
    private fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(intent.component!!.className) as Class<out android.app.Service>
            Robolectric.buildService(service, intent).create().startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
