/*
 * Sets a name and two feature flags on the stub user, signs in and reads the settings tab right
 * after SettingsTab.open, with no wait. Everything checked here must therefore already be on
 * screen once open has idled the main looper.
 */
package com.welsanor.settings

import android.view.View
import android.widget.TextView
import com.welsanor.frsipMobile.R
import com.welsanor.stub.backend.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        // put returns the settings, so both flags chain on one line; each flag is then checked
        // against its own row below.
        user.settings.put("numberingPlan", true).put("messageArchive", true)
        val main = SettingsTab.open(stub.server, "1001", "secret")

        // The header uses the platform title and summary ids: the first and last name joined by
        // one space, then the user's number.
        assertEquals("Ann Smith", main.findViewById<TextView>(android.R.id.title).text.toString())
        assertEquals("1001", main.findViewById<TextView>(android.R.id.summary).text.toString())
        assertTrue(main.findViewById<View>(R.id.llNumbering).isShown)
        assertTrue(main.findViewById<View>(R.id.llChat).isShown)
    }
}
