/*
 * Makes a time slot from the numbering category and checks it in today's schedule. The stub server
 * starts with one status, Office, whose single step rings 1002 for 15 seconds. TimeslotActivity is
 * built once that status has loaded, and its add menu starts TimeslotEditorActivity for result,
 * where period fills each period dialog the editor opens. The saved slot comes back through the
 * list's result, and TodayScheduleActivity is then built so its entries and rows can be read.
 */
package com.welsanor.settings

import android.app.Activity
import android.os.Looper
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipmobile.settings.schedule.TodayScheduleActivity
import com.welsanor.frsipmobile.settings.timeslot.TimeslotActivity
import com.welsanor.frsipmobile.settings.timeslot.editor.TimeslotEditorActivity
import com.welsanor.settings.R
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import unnamed.DialStep
import unnamed.MatchingStatus

/**
 * Time slots, with the numbering plan the server states: from the numbering category the user
 * makes a slot of two periods a day matched with a status; the server keeps it, and today's
 * schedule shows the status in both periods.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class TimeslotJobTest {

    @get:Rule
    val stub = StubServerRule()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Sets the period form open in the editor to every day from one hour to another. */
    private fun period(from: Int, to: Int) {
        // Idles first so the dialog opened by the add click exists before the latest dialog is
        // taken.
        idle()
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        // Minutes are always set to 0, so period(8, 12) gives 08:00 to 12:00.
        form.findViewById<TimePicker>(R.id.tpFrom)!!.apply { hour = from; minute = 0 }
        form.findViewById<TimePicker>(R.id.tpTo)!!.apply { hour = to; minute = 0 }
        val days = form.findViewById<LinearLayout>(R.id.llDays)!!
        // Every child of llDays is taken as a checkbox and ticked, so the period holds on every
        // day; this is why today's schedule shows it whatever the weekday.
        for (i in 0 until days.childCount) (days.getChildAt(i) as CheckBox).isChecked = true
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aSlotOfTwoPeriodsMakesTodaysSchedule() {
        stub.server.addUser("1001", "secret").settings.put("numberingPlan", true)
        // The status is put on the server before sign-in, so the slot editor has it to choose; its
        // step's number 1002 and time "15" reappear in the schedule row checked at the end.
        stub.server.settings().addStatus("1001", MatchingStatus("", "Office", "",
            arrayListOf(DialStep(1, "1002", false, false, false, false, "15", false)), arrayListOf()).toJson())
        val main = SettingsTab.open(stub.server, "1001", "secret")
        val numbering = SettingsTab.category(main, welsanor.com.root.R.id.llNumbering)
        val preferences = numbering.fragment as PreferenceFragmentCompat
        waitFor { preferences.findPreference<Preference>("preference_timeslot")!!.isEnabled }

        preferences.findPreference<Preference>("preference_timeslot")!!.performClick()
        val list = Robolectric.buildActivity(TimeslotActivity::class.java, SettingsTab.started(TimeslotActivity::class.java)).setup().get()
        // Waits for the list's statuses before adding, so the editor has the server's status to
        // offer.
        waitFor { list.statuses.isNotEmpty() }
        shadowOf(list).clickMenuItem(R.id.menu_add)
        val edit = shadowOf(list).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(TimeslotEditorActivity::class.java, edit.intent).setup().get()
        editor.nameInput.setText("Working hours")
        // Clearing periods first means only the two added below are saved, whatever the editor
        // started with.
        editor.periods.clear()
        editor.findViewById<android.view.View>(R.id.btnAddPeriod).performClick()
        period(8, 12)
        editor.findViewById<android.view.View>(R.id.btnAddPeriod).performClick()
        period(13, 17)
        editor.findViewById<Spinner>(R.id.spStatus).setSelection(1) // Office
        shadowOf(editor).clickMenuItem(R.id.menu_save)
        // The editor's result intent is handed to the list as the answer to its own start, which
        // is how the list receives the new slot.
        shadowOf(list).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        // Waits for exactly one slot, then checks that it kept its name and the chosen status.
        waitFor { list.timeSlots.size == 1 }
        assertEquals("Working hours", list.timeSlots[0].name)
        assertEquals("Office", list.timeSlots[0].matchingStatus.name)
        list.finish()

        preferences.findPreference<Preference>("preference_today_schedule")!!.performClick()
        val today = Robolectric.buildActivity(TodayScheduleActivity::class.java,
            SettingsTab.started(TodayScheduleActivity::class.java)).setup().get()
        waitFor { today.entries.isNotEmpty() }
        // Both periods appear in order as today's entries, and each has the slot's status.
        assertEquals(listOf("08:00 - 12:00", "13:00 - 17:00"), today.entries.map { it.titleTime })
        assertEquals(listOf("Office", "Office"), today.entries.map { it.status.name })
        // rows[0] is the status's first step as built above: ring 1002 for 15 seconds.
        assertEquals("1. Ring 1002 for 15 seconds", today.rows[0])
    }
}
