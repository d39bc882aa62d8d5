/*
 * Handles a second call during a call. 1001 calls 1002 and is answered, then 1003 calls in and is
 * answered from the incoming panel on the same call screen, which puts the first call on hold. The
 * more-calls screen opened from the call screen must list both calls. Tapping the held one resumes
 * it, holds the other and closes the list.
 */
package com.welsanor.call

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.call.more.MoreCallsActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.StubSipPeer
import org.robolectric.RobolectricTestRunner

/**
 * Two calls: during a call a second one comes in and is answered, which holds the first; the
 * more-calls screen lists both, and tapping the held one takes it back (the other goes on hold).
 */
@RunWith(RobolectricTestRunner::class)
class MoreCallsJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun theHeldCallIsTakenBackFromTheList() {
        val main = CallHost.mainScreen(stub.server, "1001")
        val (first, screen) = CallHost.answeredCall(main, "1002")

        // The second call comes in while the first call's screen is still open.
        val second = StubSipPeer.incomingCall(LinphoneManager.getCore(), "sip:1003@localhost")
        CallHost.idle()
        AppHost.runStartedServices()
        // The open call screen shows the incoming panel for the second call.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llIncoming).visibility)
        screen.findViewById<View>(R.id.btnAnswer).performClick()
        // Answering the second call must hold the first; both states are waited for together.
        waitFor { second.state == Call.State.StreamsRunning && first.state == Call.State.Paused }

        val moreCalls = screen.findViewById<View>(R.id.btnMoreCalls)
        assertEquals(View.VISIBLE, moreCalls.visibility)
        moreCalls.performClick()
        val list = CallHost.open(MoreCallsActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.rvMoreCalls)
        // Waits for both rows and a bound holder at position 1, so the list is fully laid out
        // before a row is tapped.
        waitFor { rows.adapter?.itemCount == 2 && rows.findViewHolderForAdapterPosition(1) != null }
        // Row 0 is expected to be the held first call, since tapping it must resume 1002.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        waitFor { first.state == Call.State.StreamsRunning && second.state == Call.State.Paused }
        // The list screen closes itself once a call has been picked.
        assertTrue(list.isFinishing)
    }
}
