/*
 * Uses the controls on the call screen during an answered call from 1001 to 1002. Mute must change
 * both the core's microphone state and the button's selected state. Hold toggles the call between
 * Paused and StreamsRunning. Keypad taps must reach the far end as DTMF tones in the order they
 * were typed.
 */
package com.welsanor.call

import android.view.View
import com.welsanor.frsipMobile.R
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
import unnamed.DialpadView

/**
 * On the call screen of an answered call the user mutes, puts the call on hold and takes it back,
 * and types touch tones on the keypad, which the far end hears.
 */
@RunWith(RobolectricTestRunner::class)
class InCallControlsJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun muteHoldResumeAndTouchTones() {
        val main = CallHost.mainScreen(stub.server, "1001")
        val (call, screen) = CallHost.answeredCall(main, "1002")

        screen.findViewById<View>(R.id.btnMute).performClick()
        // Muting applies at once, with no wait, unlike hold.
        assertTrue(call.microphoneMuted)
        assertTrue(screen.findViewById<View>(R.id.btnMute).isSelected)

        val hold = screen.findViewById<View>(R.id.btnHold)
        hold.performClick()
        // Hold is a SIP renegotiation, so the test waits for the Paused state before checking the
        // button.
        waitFor { call.state == Call.State.Paused }
        assertTrue(hold.isSelected)
        hold.performClick()
        waitFor { call.state == Call.State.StreamsRunning }
        // A second click resumes the call and clears the selected state.
        assertEquals(false, hold.isSelected)

        screen.findViewById<View>(R.id.btnKeypad).performClick()
        val keypad = screen.findViewById<DialpadView>(R.id.dpKeypad)
        assertEquals(View.VISIBLE, keypad.visibility)
        "12#".forEach { keypad.findViewWithTag<View>(it).performClick() }
        // The peer joins the tones it received into one string, so "12#" means all three arrived
        // in order.
        assertEquals("12#", StubSipPeer.dtmfsReceived(call))
    }
}
