/*
 * Drives call forwarding end to end against the stub backend. A user with numberingPlan set signs
 * in and opens the call category, then types a number into the forward row and later clears it.
 * After each step the test waits for the row's summary to change, then reads the number parameter
 * of the last put/settings/callforward request, so both the screen and the server are checked.
 */
package com.welsanor.settings

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import welsanor.com.root.R

/**
 * Call forwarding, with the numbering plan the server states: in the call category the user
 * forwards the calls to a number, which the server keeps and the category shows when opened again;
 * an empty number turns it off.
 */
@RunWith(RobolectricTestRunner::class)
class CallForwardJobTest {

    @get:Rule
    val stub = StubServerRule()

    /**
     * Looks the row up again on every call instead of keeping it, so each check reads the fragment
     * passed in; the !! fails the test at once if the key is missing.
     */
    private fun forward(category: androidx.fragment.app.Fragment): Preference =
        (category as PreferenceFragmentCompat).findPreference("settings_call_forward")!!

    @Test
    fun callsForwardedToANumberUntilItIsCleared() {
        stub.server.addUser("1001", "secret").settings.put("numberingPlan", true)
        val main = SettingsTab.open(stub.server, "1001", "secret")
        val call = SettingsTab.category(main, R.id.llCall)
        // Waits for the row to be enabled before reading its summary, which is "Off" for a user
        // with no number stored.
        waitFor { forward(call.fragment).isEnabled }
        assertEquals("Off", forward(call.fragment).summary)

        SettingsTab.type(forward(call.fragment), "0612345678")
        waitFor { forward(call.fragment).summary == "Calls are forwarded to 0612345678" }
        assertEquals("0612345678", stub.server.lastRequest("put/settings/callforward").param("number"))

        // A second category screen is built from a new tap on the row, so the summary below is
        // read from a fresh screen and not from the one that was edited.
        val again = SettingsTab.category(main, R.id.llCall)
        waitFor { forward(again.fragment).isEnabled }
        assertEquals("Calls are forwarded to 0612345678", forward(again.fragment).summary)
        // An empty string turns forwarding off, and the server still receives a put whose number
        // is empty.
        SettingsTab.type(forward(again.fragment), "")
        waitFor { forward(again.fragment).summary == "Off" }
        assertEquals("", stub.server.lastRequest("put/settings/callforward").param("number"))
    }
}
