/*
 * Declares one callback interface per numbering-plan operation, each pairing a result method
 * shaped to that operation with the same onFailure(Boolean, String). @JvmSuppressWildcards keeps
 * the Map and List parameters as plain Map and List in Java implementations instead of wildcard
 * types.
 */
package unnamed

// Callbacks of the numbering-plan data (ScheduleRemoteDataSource and ScheduleRepository). In each,
// onFailure's first argument is true when the server refused the request (HTTP 403); the local
// stores always pass false.

interface StatusTimeSlotCallback {
    /**
     * Statuses by id and time slots by id, each in display order.
     */
    fun onStatusTimeSlotLoaded(
        statusMap: @JvmSuppressWildcards Map<String, MatchingStatus>,
        timeSlotMap: @JvmSuppressWildcards Map<String, TimeSlot2>
    )

    fun onFailure(success: Boolean, errorMsg: String)
}

interface StatusUpdateCallback {
    fun onSuccess()

    fun onFailure(success: Boolean, errorMsg: String)
}

interface StatusSaveCallback {
    fun onSuccess()

    fun onFailure(success: Boolean, errorMsg: String)
}

interface StatusRemoveCallback {
    fun onSuccess()

    fun onFailure(success: Boolean, errorMsg: String)
}

interface TimeSlotUpdateCallback {
    /**
     * @param unchanged true when no status was matched to the slot, false when a request that
     * changes the slot went through
     */
    fun onUpdated(unchanged: Boolean)

    fun onFailure(success: Boolean, errorMsg: String)
}

interface TimeSlotRemoveCallback {
    fun onSuccess()

    fun onFailure(success: Boolean, errorMsg: String)
}

interface TimeSlotSaveCallback {
    fun onSuccess()

    fun onFailure(success: Boolean, errorMsg: String)
}

interface TimeSlotOrderCallback {
    fun onSuccess()

    fun onFailure(success: Boolean, errorMsg: String)
}

interface ScheduleActionCallback {
    fun onSuccess()

    fun onFailure(success: Boolean, errorMsg: String)
}

interface SettingsCallback {
    /**
     * Reports its outcome as a flag through onResult rather than through a bare onSuccess;
     * onFailure still covers a failed request.
     */
    fun onResult(success: Boolean)

    fun onFailure(success: Boolean, errorMsg: String)
}

interface CallForwardCallback {
    /**
     * The forward target arrives as one string.
     */
    fun onCallForwardLoaded(callForward: String)

    fun onFailure(success: Boolean, errorMsg: String)
}

interface NumberIdCallback {
    fun onNumberIdLoaded(numberId: String)

    fun onFailure(success: Boolean, errorMsg: String)
}

/**
 * count is passed beside the list; nothing here ties it to schedules.size.
 */
interface ScheduleListCallback {
    /**
     * @param local true when the schedules were computed on the device rather than fetched
     */
    fun onSchedulesLoaded(schedules: @JvmSuppressWildcards List<Schedule>, count: Int, local: Boolean)

    fun onFailure(success: Boolean, errorMsg: String)
}
