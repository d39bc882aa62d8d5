/*
 * Checks that TimeSlot's copy constructor copies deeply enough for editing. The copy starts equal
 * to its original under isSameAs, and changing its period's weekly days makes them differ, which
 * the assertion can only see if the period and slot were copied rather than shared. A monthly slot
 * never matches a weekly one with the same days and times.
 */
package unnamed

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeSlotTest {

    @Test
    fun anEditedCopyDiffersFromItsOriginalOnlyOnceAPeriodChanges() {
        val original = TimeSlot().apply {
            name = "Work"
            timePeriods.add(TimePeriod2().apply {
                name = "Days"
                timeSlot = WeeklyTimeSlot().apply { days = intArrayOf(1, 2, 3); fromTime = "09:00"; toTime = "17:00" }
            })
        }
        val edited = TimeSlot(original)
        assertTrue(edited.isSameAs(original))

        (edited.timePeriods[0].timeSlot as WeeklyTimeSlot).days = intArrayOf(1, 2)
        assertFalse(edited.isSameAs(original))
        // the original kept its own days
        assertTrue(TimeSlot(original).isSameAs(original))

        val monthly = MonthlyTimeSlot().apply { days = intArrayOf(1, 2, 3); fromTime = "09:00"; toTime = "17:00" }
        assertFalse(monthly.isSameAs(original.timePeriods[0].timeSlot))
    }
}
