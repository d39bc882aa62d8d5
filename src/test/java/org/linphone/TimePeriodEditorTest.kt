/*
 * Runs TimePeriodEditor against the time slot held in AppSession.state. It covers adding a new
 * weekly period and editing an existing monthly one, where the flags on TimeSlotEditorFragment
 * choose between the two modes. Both tests drain the main looper after a spinner changes, so the
 * type-dependent views are in place before they are used or read.
 */
package org.linphone

import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import welsanor.com.root.R
import unnamed.AppSession
import unnamed.MonthlyTimeSlot
import unnamed.TimePeriod2
import unnamed.TimeSlot
import unnamed.TimeSlotEditorFragment
import unnamed.WeeklyTimeSlot

@RunWith(RobolectricTestRunner::class)
class TimePeriodEditorTest {

    @Test
    fun newWeeklyPeriodIsAddedToTheEditedSlot() {
        AppSession.state = TimeSlot()
        // isNewPeriod tells the editor to append to AppSession.state rather than replace a
        // selected period.
        TimeSlotEditorFragment.isNewPeriod = true
        val editor = Robolectric.buildActivity(TimePeriodEditor::class.java).setup().get()
        editor.findViewById<TextView>(R.id.windowHeading).text = "Office days"
        // The later cast to WeeklyTimeSlot shows that position 3 is the weekly type. The looper
        // drain lets the selection callback run before the weekly checkboxes are touched.
        editor.findViewById<Spinner>(R.id.timeperiodType).setSelection(3)
        shadowLooperIdle()
        editor.findViewById<CheckBox>(R.id.weeklyMonday).isChecked = true
        editor.findViewById<CheckBox>(R.id.weeklyWednesday).isChecked = true
        editor.findViewById<CheckBox>(R.id.allDayWeekly).isChecked = true
        editor.findViewById<TextView>(R.id.timeperiodSave).performClick()

        assertTrue(editor.isFinishing)
        val period = AppSession.state.timePeriods.single()
        assertEquals("Office days", period.name)
        val weekly = period.timeSlot as WeeklyTimeSlot
        // Monday and Wednesday come out as 1 and 3, and the all-day box stores the full range
        // 00:00 to 23:59.
        assertArrayEquals(intArrayOf(1, 3), weekly.days)
        assertEquals("00:00", weekly.fromTime)
        assertEquals("23:59", weekly.toTime)
    }

    @Test
    fun existingMonthlyPeriodIsShownAndReplacedInPlace() {
        val monthly = MonthlyTimeSlot().apply { type = 1; days = intArrayOf(5, 20); fromTime = "08:30"; toTime = "12:00" }
        val period = TimePeriod2().apply { name = "Mid month"; timeSlot = monthly }
        AppSession.state = TimeSlot().apply { timePeriods.add(period) }
        TimeSlotEditorFragment.isNewPeriod = false
        // The selected period and its index tell the editor which entry to show and later
        // overwrite.
        TimeSlotEditorFragment.selectedPeriod = period
        TimeSlotEditorFragment.selectedPeriodIndex = 0
        val editor = Robolectric.buildActivity(TimePeriodEditor::class.java).setup().get()
        shadowLooperIdle()
        // The spinners show the stored values: day 5 is at position 5, and "08:30" shows as hour
        // 8.
        assertEquals(5, editor.monthFromDateSpinner.selectedItemPosition)
        assertEquals(8, editor.fromTimeMonthlyByDate.currentHour)
        editor.monthToDateSpinner.setSelection(25)
        editor.findViewById<TextView>(R.id.timeperiodSave).performClick()

        val saved = AppSession.state.timePeriods.single().timeSlot as MonthlyTimeSlot
        // single() shows that the save replaced the period instead of adding one. The untouched
        // start day and time are kept, and only the end day moves from 20 to 25.
        assertArrayEquals(intArrayOf(5, 25), saved.days)
        assertEquals("08:30", saved.fromTime)
    }

    private fun shadowLooperIdle() = org.robolectric.shadows.ShadowLooper.idleMainLooper()
}
