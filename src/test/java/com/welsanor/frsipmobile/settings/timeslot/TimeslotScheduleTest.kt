/*
 * Checks that time slots, ordered by priority, give today's schedule. Two statuses are saved
 * directly to local storage, then two slots are added through the slot editor, each with one
 * period and a status picked in its spinner. Moving a slot to the top and saving the order decides
 * which slot wins where periods overlap. The schedule screen then splits the day into entries,
 * giving each entry the status of the highest slot that covers it and an empty status where no
 * slot does.
 */
package com.welsanor.frsipmobile.settings.timeslot

import android.app.Activity
import android.app.Application
import android.util.SparseBooleanArray
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipmobile.settings.schedule.TodayScheduleActivity
import com.welsanor.frsipmobile.settings.timeslot.editor.TimeslotEditorActivity
import com.welsanor.settings.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.AppSettings
import unnamed.DialStep
import unnamed.LocalStatusSaver
import unnamed.MatchingStatus
import unnamed.StatusStep
import unnamed.TimePeriod

@RunWith(RobolectricTestRunner::class)
class TimeslotScheduleTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Builds a status with one dial step that rings the given number for "15" seconds and saves it
     * straight to local storage; onFailure throws, so a failed save fails the test.
     */
    private fun saveStatus(name: String, number: String): MatchingStatus {
        val status = MatchingStatus("", name, "", arrayListOf<StatusStep>(DialStep(1, number, false, false, false, false, "15", false)), arrayListOf())
        LocalStatusSaver.save(app, status, object : LocalStatusSaver.Callback {
            override fun onSuccess() {}
            override fun onFailure(errorMsg: String) = throw AssertionError(errorMsg)
        })
        return status
    }

    /**
     * Adds one slot as a user would: tap Add, fill in the editor that the list started, save it,
     * then hand the editor's result back to the list, which Robolectric does not do on its own.
     */
    private fun addSlot(list: TimeslotActivity, name: String, statusIndex: Int, from: Int, to: Int) {
        shadowOf(list).clickMenuItem(R.id.menu_add)
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals(TimeslotEditorActivity::class.java.name, started.intent.component!!.className)
        val editor = Robolectric.buildActivity(TimeslotEditorActivity::class.java, started.intent).setup().get()
        editor.nameInput.setText(name)
        // The editor's periods are cleared first, so the slot holds only the single period given
        // here.
        editor.periods.clear()
        // The period runs from the hour `from` to the hour `to`, both on the hour, so 9 and 17
        // give 09:00 to 17:00.
        editor.periods.add(TimePeriod("", "", from, 0, to, 0))
        // The spinner index follows the order in the comment above, so 2 picks Office and 1 picks
        // Mobile.
        editor.findViewById<Spinner>(R.id.spStatus).setSelection(statusIndex)
        shadowOf(editor).clickMenuItem(R.id.menu_save)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
    }

    @Test
    @Config(qualifiers = "en")
    fun slotsInPriorityOrderMakeTodaysSchedule() {
        AppSettings.setHttpNumberingPlan(app, false)
        saveStatus("Office", "1002")
        saveStatus("Mobile", "0612345678")

        val list = Robolectric.buildActivity(TimeslotActivity::class.java).setup().get()
        // statuses are listed by name: 1 Mobile, 2 Office
        addSlot(list, "Working hours", 2, 9, 17)
        addSlot(list, "Lunch", 1, 12, 13)
        // New slots are appended, so the list keeps the order in which they were added.
        assertEquals(listOf("Working hours", "Lunch"), list.timeSlots.map { it.name })

        // Lunch above working hours: it wins where they overlap.
        list.adapter.onItemMove(1, 0)
        list.saveOrder()
        assertEquals(listOf("Lunch", "Working hours"), list.timeSlots.map { it.name })
        val recycler = list.findViewById<RecyclerView>(R.id.rvList)
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 2000)
        val first = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        // The subtitle shows the slot's status name, so Lunch's row shows Mobile.
        assertEquals("Mobile", first.findViewById<TextView>(R.id.tvSubtitle).text.toString())

        val today = Robolectric.buildActivity(TodayScheduleActivity::class.java).setup().get()
        // Worked example: Lunch (12 to 13) is above Working hours (9 to 17), so 9 to 17 splits
        // into 09:00-12:00, 12:00-13:00 and 13:00-17:00. The uncovered ends of the day become
        // their own entries, and the day ends at 23:59.
        assertEquals(
            listOf("00:00 - 09:00", "09:00 - 12:00", "12:00 - 13:00", "13:00 - 17:00", "17:00 - 23:59"),
            today.entries.map { it.titleTime })
        // Hours that no slot covers get a status whose name is empty.
        assertEquals(listOf("", "Office", "Mobile", "Office", ""), today.entries.map { it.status.name })
        // Entry 2 is the Lunch period, so its row shows the single dial step of Mobile's status.
        assertEquals("1. Ring 0612345678 for 15 seconds", today.rows[2])
    }
}
