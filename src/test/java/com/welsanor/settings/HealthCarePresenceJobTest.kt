/*
 * Runs with the sw600dp qualifier, the tablet case the class comment names. The test picks entry 1
 * of the presence list and answers the reason dialog that follows. It then checks the presence and
 * reason parameters of the last put/settings/healthcare/presence request, and the summary that a
 * freshly opened category builds from them.
 */
package com.welsanor.settings

import android.app.AlertDialog
import android.widget.EditText
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import welsanor.com.root.R

/**
 * The health care category (tablets): the user chooses to be unavailable and gives the reason; the
 * server stores it, and the category shows it when opened again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp")
class HealthCarePresenceJobTest {

    @get:Rule
    val stub = StubServerRule()

    /**
     * Looks the list preference up on the fragment given, so the first and the reopened screen are
     * each read on their own; the !! fails at once if the key is missing.
     */
    private fun presence(category: androidx.fragment.app.Fragment) =
        (category as PreferenceFragmentCompat).findPreference<ListPreference>("pref_default_presence")!!

    @Test
    fun anUnavailablePresenceIsStoredOnTheServerAndReadBack() {
        stub.server.addUser("1001", "secret")
        val main = SettingsTab.open(stub.server, "1001", "secret")
        val first = SettingsTab.category(main, R.id.llHealthCare)
        waitFor { presence(first.fragment).isEnabled }
        assertEquals("Available", presence(first.fragment).summary)

        SettingsTab.choose(presence(first.fragment), 1) // Unavailable
        // Choosing that entry opens a second dialog for the reason, which is taken as the latest
        // dialog, so no other dialog may open between the choice and this line.
        val reason = ShadowDialog.getLatestDialog() as AlertDialog
        reason.findViewById<EditText>(android.R.id.edit).setText("In surgery")
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits only for a request to exist; the stub user had made none before, so any request
        // found here comes from this confirm.
        waitFor { stub.server.lastRequest("put/settings/healthcare/presence") != null }
        // The entry at index 1 is sent as presence "1".
        assertEquals("1", stub.server.lastRequest("put/settings/healthcare/presence").param("presence"))
        assertEquals("In surgery", stub.server.lastRequest("put/settings/healthcare/presence").param("reason"))

        val again = SettingsTab.category(main, R.id.llHealthCare)
        waitFor { presence(again.fragment).isEnabled }
        // The reopened summary joins the state's title and the stored reason with a colon and a
        // space.
        assertEquals("Unavailable: In surgery", presence(again.fragment).summary)
    }
}
