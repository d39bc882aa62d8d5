/*
 * Calls the numbering plan clients directly against the stub backend, with no screens. It saves a
 * status, fetches it back, saves a time slot that uses it, fetches again, and then asks for
 * today's schedule. Done implements every callback interface involved and records each outcome in
 * a nullable field, where null means no answer yet. Each step therefore starts a fresh Done and
 * polls until its field is set.
 */
package com.welsanor.settings.network.http

import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.MatchingStatus
import unnamed.Schedule
import unnamed.TimePeriod
import unnamed.TimeSlot2
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NumberingPlanServerTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule
    val stub = StubServerRule()
    /**
     * A getter, so the rule's server is read each time it is used rather than when the test object
     * is made.
     */
    private val server get() = stub.server

    private class Done : ScheduleStatusApi.Callback, ScheduleTimeSlotApi.Callback, ScheduleListApi.Callback,
        TimeSlotSettingsClient.TimeSlotCallback {
        /**
         * ok is true on success and false on either failure callback; a failure never sets plan,
         * so a failed fetch only leaves the wait in fetch unsatisfied.
         */
        var ok: Boolean? = null
        var plan: Triple<Map<String, MatchingStatus>, Map<String, TimeSlot2>, String>? = null
        var schedules: List<Schedule>? = null
        override fun onSuccess() { ok = true }
        override fun onFailure(forbidden: Boolean, errorMsg: String) { ok = false }
        override fun onSuccess(statuses: HashMap<String, MatchingStatus>, timeSlots: HashMap<String, TimeSlot2>, id: String) {
            plan = Triple(statuses, timeSlots, id)
        }
        override fun onError(isForbidden: Boolean, message: String) { ok = false }
        override fun onSchedulesLoaded(schedulesList: ArrayList<Schedule>, count: Int) { schedules = schedulesList }
    }

    /**
     * Returns the statuses, time slots and user id of one fetch; the !! holds because the wait
     * ends only once plan is set.
     */
    private fun fetch() = Done().also { done ->
        TimeSlotSettingsClient.INSTANCE.fetchStatusAndTimeSlot(app, done)
        waitFor { done.plan != null }
    }.plan!!

    @Test
    fun aSavedStatusAndItsTimeSlotComeBackAndMakeTodaysSchedule() {
        server.signIn(app, "1001")
        // The status is saved with an empty id and empty step and extra lists; this step passes
        // only once ok is true.
        Done().also { ScheduleStatusApi.save(app, "", MatchingStatus("", "Office", "desk", arrayListOf(), arrayListOf()), it) }
            .also { done -> waitFor { done.ok == true } }
        // The user id from the fetch is needed by the time slot save below.
        val (statuses, _, userId) = fetch()
        // single fails unless the fetch returns exactly the one saved status.
        val office = statuses.values.single()
        assertEquals("Office", office.name)

        // The slot's single period starts at hour 9, which the schedule check at the end expects
        // as 9 * 3600 seconds after midnight.
        val day = TimeSlot2("Workday", "", listOf(TimePeriod("Hours", "", 9, 0, 17, 0)), office)
        Done().also { ScheduleTimeSlotApi.save(app, userId, day, it) }.also { done -> waitFor { done.ok == true } }
        assertEquals("Office", fetch().second.values.single { it.name == "Workday" }.matchingStatus.name)

        // Milliseconds are not cleared, but dividing by 1000 drops them, so start is the midnight
        // second; start + 86399 is the last second of the same day.
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        val start = midnight.timeInMillis / 1000
        val today = Done().also { ScheduleListApi.fetch(start, start + 86399, app, it) }
        waitFor { today.schedules != null }
        // Each schedule entry is reduced to its status name and its start in seconds from
        // midnight; startTime is in milliseconds, so 9:00 gives 32400.
        assertEquals(listOf("Office" to 9 * 3600L), today.schedules!!.map { it.statusName to it.startTime / 1000 - start })
    }
}
