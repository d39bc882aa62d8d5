/*
 * Keeps one shared repository that forwards every numbering-plan request to a
 * ScheduleRemoteDataSource and hands the answer straight to the caller's callback. Only the status
 * and time-slot load passes through a wrapper callback, which caches both maps before the caller
 * hears of them. The companion builds or reuses the single instance under its own lock. The
 * Context-only getInstance picks a data source from the stored settings and passes it to the
 * two-argument getInstance, which swaps the source in place and clears the caches when it is
 * handed a different object.
 */
package unnamed

import android.content.Context
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource

/**
 * The numbering plan of the signed-in user: statuses, time slots, today's schedule, overrides and
 * call forwarding. Every call goes to the data source (the server, or the copy kept on the device
 * when the server's numbering plan is not used over HTTP); the statuses and time slots last loaded
 * are kept, so screens opened later can show them at once.
 */
class ScheduleRepository private constructor(private var remoteDataSource: ScheduleRemoteDataSource) {

    /**
     * Statuses by id from the last successful load, in display order; empty before it.
     */
    var statuses: Map<String, MatchingStatus> = emptyMap()
        private set

    /**
     * Time slots by id from the last successful load, in priority order; empty before it.
     */
    var timeSlots: Map<String, TimeSlot2> = emptyMap()
        private set

    /**
     * A straight pass-through that asks whichever data source the repository holds at that moment,
     * so the answer can change after getInstance swaps the source.
     */
    fun isHttpEnabled(): Boolean = remoteDataSource.isHttpEnabled()

    fun getTimeOffsetMillis(): Long = remoteDataSource.getTimeOffsetMillis()

    fun isTimeZoneDifferent(): Boolean = remoteDataSource.isTimeZoneDifferent()

    fun fetchStatusesAndTimeSlots(callback: StatusTimeSlotCallback) {
        remoteDataSource.fetchStatusesAndTimeSlots(object : StatusTimeSlotCallback {
            // The cached maps are replaced before the caller's callback runs, so the callback, and
            // anything it starts, already reads the new statuses and timeSlots from the
            // repository.
            override fun onStatusTimeSlotLoaded(statusMap: Map<String, MatchingStatus>, timeSlotMap: Map<String, TimeSlot2>) {
                statuses = statusMap
                timeSlots = timeSlotMap
                callback.onStatusTimeSlotLoaded(statusMap, timeSlotMap)
            }

            // A failure leaves the cached maps as they were: the last successful load, or the
            // empty maps after a swap. Only the caller is told.
            override fun onFailure(success: Boolean, errorMsg: String) {
                callback.onFailure(success, errorMsg)
            }
        })
    }

    /**
     * Saves the changes to a status the server already has.
     */
    fun updateStatus(status: MatchingStatus, callback: StatusUpdateCallback) =
        remoteDataSource.updateStatus(status, callback)

    fun saveStatus(status: MatchingStatus, callback: StatusSaveCallback) = remoteDataSource.saveStatus(status, callback)

    fun removeStatus(status: MatchingStatus, callback: StatusRemoveCallback) =
        remoteDataSource.removeStatus(status, callback)

    /**
     * Saves the changes to a time slot the server already has and, when matchStatus is true,
     * matches it to its status.
     */
    fun bindTimeSlot(timeSlot: TimeSlot2, matchStatus: Boolean, callback: TimeSlotUpdateCallback) =
        remoteDataSource.bindTimeSlot(timeSlot, matchStatus, callback)

    fun saveTimeSlot(timeSlot: TimeSlot2, callback: TimeSlotSaveCallback) =
        remoteDataSource.saveTimeSlot(timeSlot, callback)

    fun removeTimeSlot(timeSlot: TimeSlot2, callback: TimeSlotRemoveCallback) =
        remoteDataSource.removeTimeSlot(timeSlot, callback)

    /**
     * Saves the order of the time slots: the first is tried first.
     */
    fun saveTimeSlots(timeSlots: List<TimeSlot2>, callback: TimeSlotOrderCallback) =
        remoteDataSource.saveTimeSlots(timeSlots, callback)

    fun fetchSchedules(callback: ScheduleListCallback) = remoteDataSource.fetchSchedules(callback)

    fun cancelOverride(schedule: Schedule?, callback: ScheduleActionCallback) =
        remoteDataSource.cancelOverride(schedule, callback)

    fun removeOverride(schedule: Schedule, callback: ScheduleActionCallback) =
        remoteDataSource.removeOverride(schedule, callback)

    /**
     * Makes the status current regardless of the schedule (active true), or lets the schedule
     * decide again (active false).
     */
    fun setStatusActive(active: Boolean, statusId: String, callback: ScheduleActionCallback) =
        remoteDataSource.setStatusActive(active, statusId, callback)

    /**
     * times must hold at least ten values. Elements 0 through 9 are passed on as ten separate
     * arguments in that order, so a shorter array throws ArrayIndexOutOfBoundsException before
     * anything is sent, and elements past 9 are ignored.
     */
    fun updateStatusTimes(
        statusId: String, times: IntArray, callback: ScheduleActionCallback
    ) = remoteDataSource.updateStatusTimes(
        statusId, times[0], times[1], times[2], times[3], times[4], times[5], times[6], times[7], times[8], times[9],
        callback
    )

    fun setCallForwarding(number: String, callback: ScheduleActionCallback) =
        remoteDataSource.setCallForwarding(number, callback)

    fun fetchCallForward(userExtension: String, callback: CallForwardCallback) =
        remoteDataSource.fetchCallForward(userExtension, callback)

    fun fetchNumberId(callback: NumberIdCallback) = remoteDataSource.fetchNumberId(callback)

    fun loadSettings(callback: SettingsCallback) = remoteDataSource.loadSettings(callback)

    fun setCallForwardingEnabled(enabled: Boolean, callback: SettingsCallback) =
        remoteDataSource.setCallForwardingEnabled(enabled, callback)

    companion object {
        @Volatile
        private var instance: ScheduleRepository? = null

        /**
         * The one repository; a data source other than the one it holds (the user signed in
         * elsewhere) replaces it, and the loaded statuses and time slots with it.
         */
        @JvmStatic
        fun getInstance(context: Context, remoteDataSource: ScheduleRemoteDataSource): ScheduleRepository =
            synchronized(this) {
                val current = instance
                if (current == null) {
                    ScheduleRepository(remoteDataSource).also { instance = it }
                } else {
                    // Compared by identity, not equals, so any other data-source object, even an
                    // equal one, counts as a change. The repository object itself is kept, so
                    // callers already holding it use the new source from then on.
                    if (current.remoteDataSource !== remoteDataSource) {
                        current.remoteDataSource = remoteDataSource
                        // The maps loaded from the previous source are dropped, so screens show
                        // nothing until the next fetchStatusesAndTimeSlots succeeds against the
                        // new source.
                        current.statuses = emptyMap()
                        current.timeSlots = emptyMap()
                    }
                    current
                }
            }

        /**
         * The repository over the data source the stored settings call for: the server's numbering
         * plan when it is used over HTTP, else the copy on the device.
         */
        @JvmStatic
        fun getInstance(context: Context): ScheduleRepository {
            // The application context is used for the settings reads and for the data source, so
            // the Context the caller passed is never the one handed on. The stored server timezone
            // is converted with toInt() before it reaches the data source's getInstance.
            val app = context.applicationContext
            return getInstance(
                app, ScheduleRemoteDataSource.getInstance(
                    app, AppSettings.isHttpNumberingPlanUsed(app), AppSettings.getStoredServerTimezone(app).toInt()
                )
            )
        }
    }
}
