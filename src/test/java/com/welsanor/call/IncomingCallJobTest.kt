/*
 * Rings the app twice while the main screen is showing. The first call is declined from the
 * incoming panel and must end with a Declined log status. The second is answered and must switch
 * its screen from the incoming panel to the ongoing layout. The ring helper is called once per
 * call, so each call gets its own freshly opened call screen.
 */
package com.welsanor.call

import android.view.View
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.CallScreenActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.StubSipPeer
import org.robolectric.RobolectricTestRunner

/**
 * An incoming call, with the app in front: the ringing screen opens by itself; the user declines
 * the first call and answers the next.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallJobTest {

    @get:Rule
    val stub = StubServerRule()

    /**
     * Makes 1003 call in, lets the app react and start its call screen, then opens that screen. It
     * checks that the incoming panel is showing and returns the call together with its screen.
     */
    private fun ring(): Pair<Call, CallScreenActivity> {
        val call = StubSipPeer.incomingCall(LinphoneManager.getCore(), "sip:1003@localhost")
        CallHost.idle()
        // The incoming call starts services that Robolectric only runs when asked; the call screen
        // is started from there.
        AppHost.runStartedServices()
        val screen = CallHost.open(CallScreenActivity::class.java)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llIncoming).visibility)
        return call to screen
    }

    @Test
    fun anIncomingCallIsDeclinedAndTheNextAnswered() {
        CallHost.mainScreen(stub.server, "1001")

        val (declined, ringing) = ring()
        ringing.findViewById<View>(R.id.btnDecline).performClick()
        waitFor { declined.state == Call.State.Released }
        // The call log records the decline, so a rejected call is told apart from one that was
        // missed or ended normally.
        assertEquals(Call.Status.Declined, declined.callLog.status)

        val (answered, screen) = ring()
        // Answering on this screen switches that same screen to the ongoing layout.
        screen.findViewById<View>(R.id.btnAnswer).performClick()
        waitFor { answered.state == Call.State.StreamsRunning }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rlOngoing).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.llIncoming).visibility)
    }
}
