/*
 * Drives the settings screens end to end against the stub server. It opens the numbering category,
 * starts the status list and the editor by hand from the intents they would be launched with, and
 * hands the editor's result back to the list. It then recreates the category screen, picks the new
 * status as the current one, and checks what was sent to the server and what each screen shows.
 */
package com.welsanor.settings

import android.app.Activity
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.welsanor.frsipmobile.settings.SettingsCategoryActivity
import com.welsanor.frsipmobile.settings.status.StatusActivity
import com.welsanor.frsipmobile.settings.status.editor.StatusEditorActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import welsanor.com.root.R

/**
 * A number status, with the numbering plan the server states: from the numbering category the
 * user makes a status with its first step changed, then makes it the current status; the server
 * has both and the category shows the status as current.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class StatusActivateJobTest {

    @get:Rule
    val stub = StubServerRule()

    /**
     * Runs only main-looper tasks that are already due; waitFor is used where the work finishes
     * elsewhere.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Lays out a 1000 by 2000 area so that rows are bound before lookup; the non-null assertion
     * throws if the position has no bound row.
     */
    private fun RecyclerView.row(position: Int): android.view.View {
        measure(0, 0); layout(0, 0, 1000, 2000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun aNewStatusMadeCurrent() {
        // Turning on numberingPlan in the user's server settings is what must enable the status
        // preference awaited below.
        stub.server.addUser("1001", "secret").settings.put("numberingPlan", true)
        val main = SettingsTab.open(stub.server, "1001", "secret")
        var numbering = SettingsTab.category(main, R.id.llNumbering)
        val preferences = numbering.fragment as PreferenceFragmentCompat
        // The preference stays disabled until the settings arrive from the server, so clicking
        // earlier would do nothing.
        waitFor { preferences.findPreference<Preference>("preference_status")!!.isEnabled }

        preferences.findPreference<Preference>("preference_status")!!.performClick()
        // Robolectric does not launch started activities, so the test builds StatusActivity itself
        // from the intent that SettingsTab.started returns.
        val list = Robolectric.buildActivity(StatusActivity::class.java, SettingsTab.started(StatusActivity::class.java)).setup().get()
        shadowOf(list).clickMenuItem(com.welsanor.settings.R.id.menu_add)
        // The add item starts the editor for a result. Keeping that intent lets the test build the
        // editor and later route its result back to the list.
        val edit = shadowOf(list).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(StatusEditorActivity::class.java, edit.intent).setup().get()
        editor.nameInput.setText("Mobile")
        // Clicking step row 0 opens the dialog for the first step; the latest dialog shown is that
        // one.
        editor.stepsView.row(0).performClick()
        val step = ShadowDialog.getLatestDialog() as AlertDialog
        step.findViewById<EditText>(com.welsanor.settings.R.id.etNumber)!!.setText("0612345678")
        step.findViewById<EditText>(com.welsanor.settings.R.id.etRingTime)!!.setText("15")
        step.findViewById<CheckBox>(com.welsanor.settings.R.id.cbOwnExtension)!!.isChecked = false
        step.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the dialog's changes reach the editor before saving.
        idle()
        shadowOf(editor).clickMenuItem(com.welsanor.settings.R.id.menu_save)
        // Robolectric does not deliver results between activities, so the editor's result intent
        // is fed to the list by hand; the list then has the new status.
        shadowOf(list).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        waitFor { list.statuses.size == 1 }
        // The server receives the status as JSON in the number_status parameter, and display
        // carries the name typed above.
        val sent = JSONObject(stub.server.lastRequest("post/settings/status").param("number_status"))
        assertEquals("Mobile", sent.getString("display"))
        // The subtitle lists the first step as entered and the second step as the editor left it.
        assertEquals("1. Ring 0612345678 for 15 seconds\n2. Go to voicemail with the unavailable greeting",
            list.findViewById<RecyclerView>(com.welsanor.settings.R.id.rvList).row(0)
                .findViewById<android.widget.TextView>(com.welsanor.settings.R.id.tvSubtitle).text.toString())
        list.finish()

        preferences.findPreference<Preference>("preference_current_status")!!.performClick()
        idle()
        numbering.recreate() // the screen is turned: the system makes it and its fragments again
        idle()
        // The old numbering reference is the destroyed activity, so the resumed
        // SettingsCategoryActivity is looked up again; single fails unless exactly one is resumed.
        numbering = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
            .filterIsInstance<SettingsCategoryActivity>().single()
        val choices = numbering.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { choices.adapter!!.itemCount == 2 } // follow my schedule, Mobile
        // Row 1 is the new Mobile status, and choosing its radio button must send the enable
        // request.
        choices.row(1).findViewById<RadioButton>(R.id.rbStatus).performClick()
        waitFor { stub.server.lastRequest("put/settings/status/enable") != null }
        // The id sent must be the one the status list loaded for the new status.
        assertEquals(list.statuses[0].id, stub.server.lastRequest("put/settings/status/enable").param("number_status_id"))

        // Going back returns to the preference fragment in flContainer, whose current-status
        // summary must come to show the new name.
        numbering.onBackPressedDispatcher.onBackPressed()
        idle()
        val current = (numbering.supportFragmentManager.findFragmentById(R.id.flContainer) as PreferenceFragmentCompat)
            .findPreference<Preference>("preference_current_status")!!
        waitFor { current.summary == "Mobile" }
    }
}
