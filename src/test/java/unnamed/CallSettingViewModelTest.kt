/*
 * Checks that CallSettingViewModel offers the stored statuses and follows the time-slot schedule
 * until the user picks a status, then goes back to the schedule when the empty value is chosen.
 * Statuses and a time slot are first saved through the store implementations, then the view model
 * is refreshed and its LiveData are read.
 */
package unnamed

import android.app.Application
import android.util.SparseBooleanArray
import com.welsanor.settings.number.status.FrsipStatusActivity
import com.welsanor.settings.timeslot.FrsipTimeslotActivity
import com.welsanor.settings.today.schedule.FrsipTodayScheduleActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class CallSettingViewModelTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The base class is abstract over the activity classes it opens, and this subclass supplies
     * the Frsip ones. The false argument is passed through unchanged.
     */
    private class NumberingViewModel(app: Application, repository: ScheduleRepository) :
        CallSettingViewModel(app, repository, false) {
        override val statusActivityClass = FrsipStatusActivity::class.java
        override val timeslotActivityClass = FrsipTimeslotActivity::class.java
        override val todayScheduleActivityClass = FrsipTodayScheduleActivity::class.java
    }

    /**
     * Any store failure ends the test at once with the store's message.
     */
    private val done = object : ScheduleActionCallback {
        override fun onSuccess() {}
        override fun onFailure(success: Boolean, errorMsg: String) = throw AssertionError(errorMsg)
    }

    private fun status(repository: ScheduleRepository, name: String): MatchingStatus {
        val status = MatchingStatus("", name, "", arrayListOf(), arrayListOf())
        StatusStoreImpl.newInstance().saveStatus(app, status, done)
        return status
    }

    @Test
    fun choosingAStatusOverridesTheScheduleUntilTheScheduleIsFollowedAgain() {
        // Numbering-plan mode is set before the repository and the view model read the settings.
        AppSettings.setHttpNumberingPlan(app, false)
        val repository = ScheduleRepository.getInstance(app)
        val office = status(repository, "Office")
        val mobile = status(repository, "Mobile")
        // Office all day, every day.
        val slot = TimeSlot2("Always", "", arrayListOf<TimeSlotPart>(TimePeriod("", "", 0, 0, 23, 59)), office)
        TimeslotStoreImpl.newInstance().saveTimeSlot(app, slot, done)

        val viewModel = NumberingViewModel(app, repository)
        viewModel.refresh()
        // The empty value "Follow my schedule" always comes first, followed by the statuses sorted
        // by name: Mobile before Office.
        assertEquals(listOf("Follow my schedule", "Mobile", "Office"), viewModel.statusLabels.value!!.map { it.toString() })
        assertEquals(listOf("", mobile.id, office.id), viewModel.statusValues.value!!.map { it.toString() })
        assertEquals("", viewModel.statusChanges.value)
        val now = Calendar.getInstance()
        // The slot ends at 23:59, so a run that starts in that minute may find no active period.
        // The check is skipped then.
        if (now.get(Calendar.HOUR_OF_DAY) != 23 || now.get(Calendar.MINUTE) != 59) {
            assertEquals(Pair("Follow my schedule: Office", office.id), viewModel.currentStatusChanges.value)
        }
        assertEquals(true, viewModel.preferencesEnabled.value)

        // A chosen status id becomes the pending change and the selected pair, overriding the
        // schedule.
        viewModel.selectValue(mobile.id)
        assertEquals(mobile.id, viewModel.statusChanges.value)
        assertEquals(Pair<String, Any?>("Mobile", mobile.id), viewModel.selectedPair.value)

        // Choosing "" returns to following the schedule, with no load left running.
        viewModel.selectValue("")
        assertEquals("", viewModel.statusChanges.value)
        assertEquals(false, viewModel.loadingChanges.value)
    }
}
