/*
 * Shared steps for the call tests, meant to be chained in order. mainScreen signs the user in,
 * wires the call service's binder and opens MainActivity. dial types a number and waits until that
 * call rings. answeredCall then opens the call screen and has the peer answer. open and
 * openController empty Robolectric's queue of started activities and build the last one of the
 * wanted class, so each call only sees activities started since the one before.
 */
package com.welsanor.call

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.CallScreenActivity
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.call.CallService
import com.welsanor.stub.backend.StubBackend
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertNotNull
import org.linphone.core.Call
import org.linphone.core.StubSipPeer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The steps the call jobs share: signed in on the main screen, a call placed and answered. */
object CallHost {

    /**
     * Runs every task waiting on the main looper, so clicks and posted work finish before the next
     * step.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signs the user in on the login screen (password "secret") and opens the main screen. */
    fun mainScreen(server: StubBackend, username: String): MainActivity {
        // Adds the user only if the server lacks it, so a test that first added the user with
        // custom settings (as the parking tests do) keeps them.
        if (server.user(username) == null) server.addUser(username, "secret")
        AppHost.signIn(server, username, "secret")
        AppHost.runStartedServices()
        // binding to the call service creates it, as BIND_AUTO_CREATE does on a device
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, CallService::class.java)
        val service = Robolectric.buildService(CallService::class.java, intent).create().get()
        // Registers this instance's binder for the intent, so a later bindService with that intent
        // connects to this service instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    /** The number is dialled on the main screen's dialer; returns the call once it rings. */
    fun dial(main: MainActivity, number: String): Call {
        main.findViewById<EditText>(R.id.Adress).setText(number)
        main.findViewById<View>(R.id.flAudioCall).performClick()
        idle()
        AppHost.runStartedServices()
        val core = LinphoneManager.getCore()
        // Matches on the number as well as the state, so a call that is already up with another
        // party is ignored.
        waitFor { core.calls.any { it.remoteAddress.username == number && it.state == Call.State.OutgoingRinging } }
        return core.calls.first { it.remoteAddress.username == number }
    }

    /** Dials the number, opens the call screen the app starts and lets the callee answer. */
    fun answeredCall(main: MainActivity, number: String): Pair<Call, CallScreenActivity> {
        // The call screen can only be opened after dial has returned, because the app starts it as
        // the call goes out.
        val call = dial(main, number)
        val screen = open(CallScreenActivity::class.java)
        StubSipPeer.answer(call)
        AppHost.runStartedServices()
        // Both services and the waitFor are needed: answering is async, and the call counts as
        // answered only once media streams run.
        waitFor { call.state == Call.State.StreamsRunning }
        return call to screen
    }

    /** Builds the screen of the given class that the app started last, skipping the others. */
    fun <T : Activity> open(type: Class<T>): T = openController(type).get()

    fun <T : Activity> openController(type: Class<T>): ActivityController<T> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The loop drains the whole queue and keeps the last intent whose class matches. For
        // example, the queue [MainActivity, CallScreenActivity, Other] leaves CallScreenActivity
        // and an empty queue. If nothing matches, intent stays the first intent or null, and the
        // check that follows fails.
        var started = app.nextStartedActivity
        var intent = started
        while (started != null) {
            if (started.component?.className == type.name) intent = started
            started = app.nextStartedActivity
        }
        assertNotNull("${type.simpleName} not started", intent?.takeIf { it.component?.className == type.name })
        // setup takes the activity through create, start and resume, using the app's own intent so
        // its extras arrive.
        val controller = Robolectric.buildActivity(type, intent).setup()
        idle()
        return controller
    }
}
