/*
 * Holds two independent groups of LiveData for the settings screens. For numbering, refresh
 * fetches the statuses and builds parallel label and value lists, with "" first for following the
 * schedule. It then fetches the schedules to work out the chosen value and, when none is forced,
 * the status in effect now. selectValue sends a choice and reloads. For health care, loadPresence
 * and setPresence talk to the server, copy the answer into default shared preferences, and
 * showPresence always republishes from there, so the last stored presence still shows when the
 * server fails.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.welsanor.settings.R
import com.welsanor.settings.network.http.SettingsRequest
import com.welsanor.settings.number.status.FrsipStatusActivity
import com.welsanor.settings.timeslot.FrsipTimeslotActivity
import com.welsanor.settings.today.schedule.FrsipTodayScheduleActivity
import org.json.JSONObject
import java.util.Calendar

/**
 * The view model of the settings categories. Numbering: the user's statuses as a choice of "follow
 * my schedule" or one status made current regardless of the schedule, the status in effect now, and
 * the app's status, time slot and today's schedule screens. Health care: the presence the user
 * shows (available, or unavailable with a reason) and the alert mute. The app names its screens.
 *
 * @param isMagicDialReady true when magic dial is switched on for the user and its permission is
 * granted
 */
abstract class CallSettingViewModel(
    application: Application,
    val scheduleRepository: ScheduleRepository,
    val isMagicDialReady: Boolean
) : AndroidViewModel(application) {

    abstract val statusActivityClass: Class<out FrsipStatusActivity>

    abstract val timeslotActivityClass: Class<out FrsipTimeslotActivity>

    abstract val todayScheduleActivityClass: Class<out FrsipTodayScheduleActivity>

    // Numbering

    /**
     * Labels of the choices: "follow my schedule", then the statuses by name.
     */
    val statusLabels = MutableLiveData<ArrayList<CharSequence>>(arrayListOf())

    /**
     * Values of the choices, parallel to statusLabels: "" for following the schedule, else the
     * status id.
     */
    val statusValues = MutableLiveData<ArrayList<CharSequence>>(arrayListOf())

    /**
     * The value chosen now ("" while the schedule decides); null until loaded.
     */
    val statusChanges = MutableLiveData<String?>()

    /**
     * While the schedule decides: the text shown for the current status ("Follow my schedule:
     * Office") and the id of the status in effect now ("" when none is).
     */
    val currentStatusChanges = MutableLiveData<Pair<String, String>>()

    /**
     * The label and value of the choice the user last made.
     */
    val selectedPair = MutableLiveData<Pair<String, Any?>>()

    val loadingChanges = MutableLiveData(false)
    val statusLoading = MutableLiveData(false)

    /**
     * The first refresh sets this, whoever calls it, so a new observer of preferencesEnabled
     * starts a load only if none has ever run.
     */
    private var numberingRequested = false

    /**
     * True once the statuses are loaded, so the screens that edit them can open. The numbering
     * screen watching it for the first time starts the loading.
     */
    val preferencesEnabled = object : MutableLiveData<Boolean>(false) {
        // onActive runs each time the observer count goes from zero to one. After the first load
        // it does nothing, so a screen that returns sees the values already held.
        override fun onActive() {
            super.onActive()
            if (!numberingRequested) {
                refresh()
            }
        }
    }

    val errorMessage = MutableLiveData<String?>()

    /**
     * Read from resources on every use, so the text follows the current configuration.
     */
    private val followMySchedule: String
        get() = getApplication<Application>().getString(R.string.follow_my_schedule)

    /**
     * Loads the statuses, then today's schedule to find the chosen and the current status.
     */
    fun refresh() {
        numberingRequested = true
        loadingChanges.value = true
        statusLoading.value = true
        scheduleRepository.fetchStatusesAndTimeSlots(object : StatusTimeSlotCallback {
            override fun onStatusTimeSlotLoaded(
                statusMap: Map<String, MatchingStatus>,
                timeSlotMap: Map<String, TimeSlot2>
            ) {
                // Index 0 holds the schedule choice, and the statuses follow in statusMap's
                // iteration order. So labels[i] and values[i] always describe the same choice.
                val labels = arrayListOf<CharSequence>(followMySchedule)
                val values = arrayListOf<CharSequence>("")
                statusMap.values.forEach {
                    labels.add(it.name)
                    values.add(it.id)
                }
                // Values are published before labels, so an observer of labels that reads
                // statusValues finds the matching list.
                statusValues.value = values
                statusLabels.value = labels
                // Enabled as soon as the statuses arrive. loadingChanges stays true until
                // loadSchedule finishes.
                preferencesEnabled.value = true
                loadSchedule(statusMap)
            }

            override fun onFailure(success: Boolean, errorMsg: String) {
                // numberingRequested stays true after a failure, so a returning screen does not
                // retry by itself; refresh has to be called.
                preferencesEnabled.value = false
                fail(errorMsg)
            }
        })
    }

    private fun loadSchedule(statusMap: Map<String, MatchingStatus>) {
        scheduleRepository.fetchSchedules(object : ScheduleListCallback {
            override fun onSchedulesLoaded(schedules: List<Schedule>, count: Int, local: Boolean) {
                // Only the hour and minute count, so 14:30:59 is treated as 14:30.
                val now = Calendar.getInstance().let {
                    AppSettings.getMillisFromHoursMinutes(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE))
                }
                // The first schedule whose window holds now wins, and an override's own bounds
                // replace the regular ones. The start is inclusive and the end exclusive: a
                // 09:00–12:00 slot covers 11:59 but not 12:00.
                val current = schedules.firstOrNull {
                    val start = if (it.isOverride) it.overrideStartTime else it.startTime
                    val end = if (it.isOverride) it.overrideEndTime else it.endTime
                    now in start until end
                }
                // A status counts as forced only through an override whose status is still in
                // statusMap. An override naming an unknown status falls back to following the
                // schedule ("").
                val chosen = if (current != null && current.isOverride && statusMap.containsKey(current.statusId))
                    current.statusId else ""
                statusChanges.value = chosen
                // While a status is forced, currentStatusChanges keeps its previous value.
                // Otherwise the name comes from statusMap, then from the schedule's own
                // statusName, and with no current slot the text is just followMySchedule.
                if (chosen.isEmpty()) {
                    val name = current?.let { statusMap[it.statusId]?.name ?: it.statusName }.orEmpty()
                    val text = if (name.isEmpty()) followMySchedule else "$followMySchedule: $name"
                    currentStatusChanges.value = Pair(text, current?.statusId.orEmpty())
                }
                // Both flags are cleared only here or in fail, so loading shows across both
                // requests.
                loadingChanges.value = false
                statusLoading.value = false
            }

            override fun onFailure(success: Boolean, errorMsg: String) {
                // A schedule failure leaves preferencesEnabled true, because the statuses did
                // load.
                fail(errorMsg)
            }
        })
    }

    private fun fail(errorMsg: String) {
        errorMessage.value = errorMsg
        loadingChanges.value = false
        statusLoading.value = false
    }

    /**
     * Makes the chosen status current regardless of the schedule, or ("") lets the schedule decide
     * again; then loads again.
     */
    fun selectValue(value: CharSequence) {
        val id = value.toString()
        // An unknown value gives index -1, and the label then falls back to the id itself. The
        // value "" finds index 0, the followMySchedule label.
        val index = statusValues.value?.indexOfFirst { it.toString() == id } ?: -1
        val label = statusLabels.value?.getOrNull(index)?.toString() ?: id
        loadingChanges.value = true
        // The flag is true exactly when a status id is given, and false for "".
        scheduleRepository.setStatusActive(id.isNotEmpty(), id, object : ScheduleActionCallback {
            override fun onSuccess() {
                // selectedPair changes only after success, and refresh then reloads both lists and
                // the chosen value.
                selectedPair.value = Pair(label, id)
                refresh()
            }

            override fun onFailure(success: Boolean, errorMsg: String) {
                fail(errorMsg)
            }
        })
    }

    // Health care presence

    private val muteAlert = MutableLiveData(false)
    private val presenceEnabled = MutableLiveData(false)
    private val reasonRequested = MutableLiveData(false)
    /**
     * Null until the first showPresence.
     */
    private val presenceSummary = MutableLiveData<Pair<Int, String>?>()
    /**
     * Null before any request; true while one is running.
     */
    private val loading = MutableLiveData<Boolean?>()

    /**
     * Whether the alert mute switch can be used: once the presence is known.
     */
    fun muteAlertData(): MutableLiveData<Boolean> = muteAlert

    fun presenceEnabledData(): MutableLiveData<Boolean> = presenceEnabled

    /**
     * True when the user chose to be unavailable and must give a reason.
     */
    fun reasonRequestedData(): MutableLiveData<Boolean> = reasonRequested

    /**
     * The presence (0 available, 1 unavailable) and its reason.
     */
    fun presenceSummaryData(): MutableLiveData<Pair<Int, String>?> = presenceSummary

    fun loadingData(): MutableLiveData<Boolean?> = loading

    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(getApplication())

    private fun key(id: Int) = getApplication<Application>().getString(id)

    /**
     * Asks the server for the user's presence; without an answer the one stored last is shown.
     */
    fun loadPresence() {
        loading.value = true
        SettingsRequest.send(getApplication(), SettingsRequest.SettingsAction.GetHealthCarePresence, null, null,
            object : SettingsRequest.ResponseCallback {
                override fun onResponse(response: JSONObject) {
                    // Missing fields read as available with no reason. Both are stored as strings,
                    // which showPresence parses back.
                    storePresence(response.optInt("presence", PRESENCE_AVAILABLE), response.optString("reason", ""))
                    showPresence()
                }

                override fun onFailure(forbidden: Boolean, errorMsg: String) {
                    // The error is published, and the summary still shows the last stored
                    // presence, or available if none was stored.
                    errorMessage.value = errorMsg
                    showPresence()
                }
            })
    }

    private fun storePresence(presence: Int, reason: String) {
        preferences.edit()
            .putString(key(R.string.pref_default_presence), presence.toString())
            .putString(key(R.string.pref_default_presence_reason), reason)
            .apply()
    }

    private fun showPresence() {
        // A stored value that is missing or not a number reads as PRESENCE_AVAILABLE.
        val presence = preferences.getString(key(R.string.pref_default_presence), null)?.toIntOrNull()
            ?: PRESENCE_AVAILABLE
        presenceSummary.value = Pair(presence, preferences.getString(key(R.string.pref_default_presence_reason), "")!!)
        // The presence and mute switches become usable after the first showPresence, whatever the
        // server answered.
        presenceEnabled.value = true
        muteAlert.value = true
        loading.value = false
    }

    /**
     * Available is set at once; unavailable first asks for a reason (reasonRequestedData), and
     * setPresence follows with it.
     */
    fun isValidPresence(presence: Int): Boolean {
        // Unavailable sends nothing yet. It raises reasonRequested and returns false to say the
        // value was not applied.
        if (presence == PRESENCE_UNAVAILABLE) {
            reasonRequested.value = true
            return false
        }
        // Any other value, not only PRESENCE_AVAILABLE, is sent at once with an empty reason.
        setPresence(presence, "")
        return true
    }

    fun setPresence(presence: Int, reason: String) {
        loading.value = true
        // Both values travel as strings in this order; presence 1, for example, is sent as "1".
        val params = linkedMapOf("presence" to presence.toString(), "reason" to reason)
        SettingsRequest.send(getApplication(), SettingsRequest.SettingsAction.SetHealthCarePresence, params,
            object : SettingsRequest.ResultCallback {
                override fun onSuccess() {
                    // The new presence is stored only after success, so a failed change leaves the
                    // previous presence in the summary.
                    storePresence(presence, reason)
                    showPresence()
                }

                override fun onFailure(forbidden: Boolean, errorMsg: String) {
                    errorMessage.value = errorMsg
                    showPresence()
                }
            })
    }

    /**
     * Drops a reason request the screen has not acted on, so it is not shown again on return.
     */
    fun release() {
        // Only the request flag is reset; presence and loading stay as they are.
        reasonRequested.value = false
    }

    companion object {
        const val PRESENCE_AVAILABLE = 0
        const val PRESENCE_UNAVAILABLE = 1
    }
}
