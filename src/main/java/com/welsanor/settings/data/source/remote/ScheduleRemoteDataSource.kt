/*
 * Routes the settings screens' schedule, status, time-slot, override and call-forward operations
 * either to HTTP API objects or to local stores, and passes each asynchronous outcome to the
 * caller's callback. Most methods choose the target with httpEnabled. Five of them always use
 * HTTP: fetchCallForwardSettings, loadSettings, fetchCallForward, fetchNumberId and
 * setCallForwardingEnabled. Two ids learned from earlier fetches are kept as shared state and read
 * by later requests, so fetchStatusesAndTimeSlots and fetchNumberId should finish before the calls
 * that depend on them. fetchSchedules also rewrites the times of loaded schedules before handing
 * them on.
 */
package com.welsanor.settings.data.source.remote

import android.content.Context
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.settings.network.http.CallForwardApi
import com.welsanor.settings.network.http.CallForwardFetchApi
import com.welsanor.settings.network.http.CallForwardNumberApi
import com.welsanor.settings.network.http.ScheduleListApi
import com.welsanor.settings.network.http.ScheduleOverrideApi
import com.welsanor.settings.network.http.ScheduleOverrideCancelApi
import com.welsanor.settings.network.http.ScheduleOverrideRemoveApi
import com.welsanor.settings.network.http.ScheduleStatusApi
import com.welsanor.settings.network.http.ScheduleStatusDeleteApi
import com.welsanor.settings.network.http.ScheduleStatusUpdateApi
import com.welsanor.settings.network.http.ScheduleTimeSlotApi
import com.welsanor.settings.network.http.StatusEnableApi
import com.welsanor.settings.network.http.TimeSlotAvailabilityApi
import com.welsanor.settings.network.http.TimeSlotDeleteApi
import com.welsanor.settings.network.http.TimeSlotSaveApi
import com.welsanor.settings.network.http.TimeSlotSettingsClient
import com.welsanor.settings.network.http.TimeSlotStatusMatcher
import com.welsanor.settings.network.http.UserSettingsApi
import unnamed.AppSettings
import unnamed.CallForwardCallback
import unnamed.LocalOverrideStore
import unnamed.LocalScheduleLoader
import unnamed.LocalStatusRemover
import unnamed.LocalStatusSaver
import unnamed.LocalStatusTimeSlotLoader
import unnamed.LocalStatusUpdater
import unnamed.LocalTimeSlotOrderSaver
import unnamed.LocalTimeSlotRemover
import unnamed.LocalTimeSlotSaver
import unnamed.LocalTimeSlotUpdater
import unnamed.Logger
import unnamed.MatchingStatus
import unnamed.NumberIdCallback
import unnamed.Schedule
import unnamed.ScheduleActionCallback
import unnamed.ScheduleListCallback
import unnamed.SettingsCallback
import unnamed.SingletonHolder3
import unnamed.StatusRemoveCallback
import unnamed.StatusSaveCallback
import unnamed.StatusTimeSlotCallback
import unnamed.StatusUpdateCallback
import unnamed.TimeSlot2
import unnamed.TimeSlotOrderCallback
import unnamed.TimeSlotRemoveCallback
import unnamed.TimeSlotSaveCallback
import unnamed.TimeSlotUpdateCallback
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Every operation goes either to an HTTP API or to a Local* store, chosen by httpEnabled. Local
 * failures always report success = false, while the HTTP path passes on the flag the API gave. The
 * constructor is private, so instances come only through the SingletonHolder3 companion.
 */
class ScheduleRemoteDataSource private constructor(
    private val context: Context,
    private val httpEnabled: Boolean,
    private val timeOffsetSeconds: Int
) {

    private val logTag = ScheduleRemoteDataSource::class.java.simpleName

    /**
     * Set only by a successful HTTP fetchStatusesAndTimeSlots. saveStatus, saveTimeSlot,
     * updateStatusTimes and setCallForwarding read it, so on the HTTP path they send an empty id
     * until that fetch has completed.
     */
    private var userId = ""
    /**
     * Set only by a successful fetchNumberId. fetchCallForwardSettings reads it, and
     * setCallForwarding reads it when userId is still empty.
     */
    private var callForwardNumberId = ""

    /**
     * Loads statuses and time slots in one call. The HTTP client also returns the user id, which
     * is stored before the two maps are passed on. The local loader returns no id, so userId keeps
     * its previous value on that path.
     */
    fun fetchStatusesAndTimeSlots(callback: StatusTimeSlotCallback) {
        if (httpEnabled) {
            TimeSlotSettingsClient.INSTANCE.fetchStatusAndTimeSlot(context, object: TimeSlotSettingsClient.TimeSlotCallback {
                override fun onSuccess(
                    statusMap: HashMap<String, MatchingStatus>,
                    timeSlotMap: HashMap<String, TimeSlot2>,
                    userId: String
                ) {
                    // The outer-class qualifier is required because the callback parameter named
                    // userId shadows the field; without it the assignment would target the
                    // parameter.
                    this@ScheduleRemoteDataSource.userId = userId

                    // Walks the time periods of every slot without using them
                    for (timeSlot2 in timeSlotMap.values) {
                        for (part in timeSlot2.components) {
                        }
                    }

                    callback.onStatusTimeSlotLoaded(statusMap, timeSlotMap)
                }

                override fun onError(success: Boolean, errorMsg: String) {
                    callback.onFailure(success, errorMsg)
                }
            })
        } else {
            LocalStatusTimeSlotLoader.load(context, object : LocalStatusTimeSlotLoader.Callback {
                override fun onLoaded(statusMap: Map<String, MatchingStatus>, timeSlotMap: Map<String, TimeSlot2>) {
                    callback.onStatusTimeSlotLoaded(statusMap, timeSlotMap)
                }

                override fun onFailure(errorMsg: String) {
                    callback.onFailure(false, errorMsg)
                }
            })
        }
    }

    /**
     * Both paths receive the whole status object. Unlike saveStatus, the HTTP update sends no
     * userId, so it does not depend on a prior fetch.
     */
    fun updateStatus(status: MatchingStatus, callback: StatusUpdateCallback) {
        if (httpEnabled) {
            ScheduleStatusUpdateApi.update(context, status, object: ScheduleStatusUpdateApi.Callback {
                override fun onSuccess() {
                    callback.onSuccess()
                }

                override fun onFailure(success: Boolean, errorMsg: String) {
                    callback.onFailure(success, errorMsg)
                }
            })
        } else {
            LocalStatusUpdater.update(context, status, object : LocalStatusUpdater.Callback {
                override fun onSuccess() {
                    callback.onSuccess()
                }

                override fun onFailure(errorMsg: String) {
                    callback.onFailure(false, errorMsg)
                }
            })
        }
    }

    /**
     * On the HTTP path the request carries userId, so fetchStatusesAndTimeSlots must have
     * succeeded first for a non-empty id to be sent. The local saver takes only the status.
     */
    fun saveStatus(status: MatchingStatus, callback: StatusSaveCallback) {
        if (httpEnabled) {
            ScheduleStatusApi.save(context, userId, status, object : ScheduleStatusApi.Callback {
                override fun onSuccess() {
                    callback.onSuccess()
                }

                override fun onFailure(success: Boolean, errorMsg: String) {
                    callback.onFailure(success, errorMsg)
                }
            })
        } else {
            LocalStatusSaver.save(context, status, object: LocalStatusSaver.Callback {
                override fun onSuccess() {
                    callback.onSuccess()
                }

                override fun onFailure(errorMsg: String) {
                    callback.onFailure(false, errorMsg)
                }
            })
        }
    }

    /**
     * HTTP deletes by status.id alone, while the local remover receives the whole status object.
     */
    fun removeStatus(status: MatchingStatus, callback: StatusRemoveCallback) {
        if (httpEnabled) {
            ScheduleStatusDeleteApi.delete(context, status.id, object : ScheduleStatusDeleteApi.Callback {
                override fun onSuccess() {
                    callback.onSuccess()
                }

                override fun onFailure(success: Boolean, errorMsg: String) {
                    callback.onFailure(success, errorMsg)
                }

            })
        } else {
            LocalStatusRemover.remove(context, status, object: LocalStatusRemover.Callback {
                override fun onFailure(errorMsg: String) {
                    callback.onFailure(false, errorMsg)
                }

                override fun onSuccess() {
                    callback.onSuccess()
                }
            })
        }
    }

    /**
     * On HTTP the boolean passed to onUpdated tells which branch ended the call: false after a
     * status-match request succeeded, and true when no match request was sent. The local path
     * ignores matchStatus and isOwner and reports false on success.
     */
    fun bindTimeSlot(timeSlot: TimeSlot2, matchStatus: Boolean, callback: TimeSlotUpdateCallback) {
        if (httpEnabled) {
            // Shared by both HTTP branches, so an owned slot and a non-owned slot report a match
            // result the same way.
            val onResponse = object : TimeSlotStatusMatcher.MatchCallback {
                override fun onSuccess() {
                    callback.onUpdated(false)
                }

                override fun onError(success: Boolean, errorMsg: String) {
                    callback.onFailure(success, errorMsg)
                }
            }

            // Owned slots skip the availability update and go straight to matching. Other slots
            // are updated first and matched only afterwards.
            if (timeSlot.isOwner) {
                // Matching needs both the request flag and a status on the slot. If either is
                // missing, the slot is reported as updated with true and no request is sent.
                if (matchStatus && timeSlot.matchingStatus != null) {
                    TimeSlotStatusMatcher.INSTANCE.matchTimeSlotStatus(context, timeSlot.id, timeSlot.matchingStatus.id, onResponse)
                } else {
                    callback.onUpdated(true)
                }
            } else {
                // Example: a non-owned slot with matchStatus true and matchingStatus null gets the
                // availability update, then onUpdated(true), and no match request is made.
                TimeSlotAvailabilityApi.update(context, timeSlot, object: TimeSlotAvailabilityApi.Callback {
                    override fun onSuccess() {
                        // This runs only after the availability update succeeds, so a failure
                        // there ends the chain through onFailure before any match request is sent.
                        if (matchStatus && timeSlot.matchingStatus != null) {
                            TimeSlotStatusMatcher.INSTANCE.matchTimeSlotStatus(
                                context,
                                timeSlot.id,
                                timeSlot.matchingStatus.id,
                                onResponse
                            )
                        } else {
                            callback.onUpdated(true)
                        }
                    }

                    override fun onFailure(success: Boolean, errorMsg: String) {
                        callback.onFailure(success, errorMsg)
                    }

                })
            }
        } else {
            LocalTimeSlotUpdater.update(context, timeSlot, object : LocalTimeSlotUpdater.Callback {
                override fun onSuccess() {
                    callback.onUpdated(false)
                }

                override fun onFailure(errorMsg: String) {
                    callback.onFailure(false, errorMsg)
                }
            })
        }
    }

    /**
     * HTTP deletes by timeSlot.id only, while the local remover receives the whole slot.
     */
    fun removeTimeSlot(timeSlot: TimeSlot2, callback: TimeSlotRemoveCallback) {
        if (httpEnabled) {
            TimeSlotDeleteApi.delete(context, timeSlot.id, object : TimeSlotDeleteApi.Callback {
                override fun onSuccess() {
                    callback.onSuccess()
                }

                override fun onFailure(success: Boolean, errorMsg: String) {
                    callback.onFailure(success, errorMsg)
                }

            })
        } else {
            LocalTimeSlotRemover.remove(context, timeSlot, object: LocalTimeSlotRemover.Callback {
                override fun onFailure(errorMsg: String) {
                    callback.onFailure(false, errorMsg)
                }

                override fun onSuccess() {
                    callback.onSuccess()
                }

            })
        }
    }

    /**
     * As in saveStatus, the HTTP save sends userId, which is empty unless
     * fetchStatusesAndTimeSlots has succeeded over HTTP.
     */
    fun saveTimeSlot(timeSlot: TimeSlot2, callback: TimeSlotSaveCallback) {
        if (httpEnabled) {
            ScheduleTimeSlotApi.save(context, userId, timeSlot, object : ScheduleTimeSlotApi.Callback {
                override fun onSuccess() {
                    callback.onSuccess()
                }

                override fun onFailure(success: Boolean, errorMsg: String) {
                    callback.onFailure(success, errorMsg)
                }
            })
        } else {
            LocalTimeSlotSaver.save(context, timeSlot, object : LocalTimeSlotSaver.Callback {
                override fun onSuccess() {
                    callback.onSuccess()
                }

                override fun onFailure(errorMsg: String) {
                    callback.onFailure(false, errorMsg)
                }
            })
        }
    }

    /**
     * Ignores httpEnabled and always sends a ScheduleOverrideRemoveApi request with
     * callForwardNumberId as the id. That id holds a fetched value only after fetchNumberId has
     * succeeded.
     */
    fun fetchCallForwardSettings(callBack: ScheduleActionCallback) {
        ScheduleOverrideRemoveApi.remove(context, callForwardNumberId, object : ScheduleOverrideRemoveApi.Callback {
            override fun onSuccess() {
                callBack.onSuccess()
            }

            override fun onFailure(success: Boolean, errorMsg: String) {
                callBack.onFailure(success, errorMsg)
            }

        })
    }

    /**
     * On the HTTP path a null schedule sends no request and calls neither callback method. The
     * local path ignores schedule and clears the stored override.
     */
    fun cancelOverride(schedule: Schedule?, callBack: ScheduleActionCallback) {
        if (httpEnabled) {
            schedule?.let {
                ScheduleOverrideCancelApi.cancel(context, it.overrideId, object : ScheduleOverrideCancelApi.Callback {
                    override fun onSuccess() {
                        callBack.onSuccess()
                    }

                    override fun onFailure(success: Boolean, errorMsg: String) {
                        callBack.onFailure(success, errorMsg)
                    }

                })
            }
        } else {
            LocalOverrideStore.clearOverride(context, object : LocalOverrideStore.Callback {
                override fun onFailure(errorMsg: String) {
                    callBack.onFailure(false, errorMsg)
                }

                override fun onSuccess() {
                    callBack.onSuccess()
                }
            })
        }
    }

    /**
     * userId takes precedence. For example, if both fetchStatusesAndTimeSlots and fetchNumberId
     * have run, userId is sent; callForwardNumberId is used only while userId is still empty. The
     * local path stores just the number.
     */
    fun setCallForwarding(number: String, callBack: ScheduleActionCallback) {
        if (httpEnabled) {
            val id = if (userId.isNotEmpty()) {
                Logger.debug("setCallForwarding using userId %s", userId)
                userId
            } else {
                Logger.debug("setCallForwarding using callForwardNumberId %s", callForwardNumberId)
                callForwardNumberId
            }
            CallForwardApi.setCallForwarding(context, id, number, object : CallForwardApi.Callback {
                override fun onSuccess() {
                    callBack.onSuccess()
                }

                override fun onFailure(success: Boolean, errorMsg: String) {
                    callBack.onFailure(success, errorMsg)
                }

            })
        } else {
            LocalOverrideStore.setCallForwarding(context, number, object: LocalOverrideStore.Callback {
                override fun onFailure(errorMsg: String) {
                    callBack.onFailure(false, errorMsg)
                }

                override fun onSuccess() {
                    callBack.onSuccess()
                }

            })
        }
    }

    /**
     * Takes a start and end value for each weekday from Monday to Friday and has no weekend
     * fields. The values reach either store in the same order; the HTTP call also includes userId.
     */
    fun updateStatusTimes(
        statusId: String, mondayStartTime: Int, mondayEndTime: Int, tuesdayStartTime: Int, tuesdayEndTime: Int, wednesdayStartTime: Int,
        wednesdayEndTime: Int, thursdayStartTime: Int, thursdayEndTime: Int, fridayStartTime: Int, fridayEndTime: Int, callBack: ScheduleActionCallback
    ) {
        if (httpEnabled) {
            ScheduleOverrideApi.setOverride(context, userId, statusId, mondayStartTime, mondayEndTime, tuesdayStartTime, tuesdayEndTime, wednesdayStartTime,
                wednesdayEndTime, thursdayStartTime, thursdayEndTime, fridayStartTime, fridayEndTime, object : ScheduleOverrideApi.Callback {
                    override fun onSuccess() {
                        callBack.onSuccess()
                    }

                    override fun onFailure(success: Boolean, errorMsg: String) {
                        callBack.onFailure(success, errorMsg)
                    }
                })
        } else {
            LocalOverrideStore.setStatusTimes(context, statusId, mondayStartTime, mondayEndTime, tuesdayStartTime, tuesdayEndTime,
                wednesdayStartTime, wednesdayEndTime, thursdayStartTime, thursdayEndTime,
                fridayStartTime, fridayEndTime, object : LocalOverrideStore.Callback {
                    override fun onFailure(errorMsg: String) {
                        callBack.onFailure(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }
                })
        }
    }

    /**
     * Because schedule is non-null here, the HTTP path always sends a request keyed by its
     * overrideId. The local path makes the same clearOverride call as cancelOverride.
     */
    fun removeOverride(schedule: Schedule, callBack: ScheduleActionCallback) {
        if (httpEnabled) {
            ScheduleOverrideRemoveApi.remove(context, schedule.overrideId, object : ScheduleOverrideRemoveApi.Callback {
                override fun onSuccess() {
                    callBack.onSuccess()
                }

                override fun onFailure(success: Boolean, errorMsg: String) {
                    callBack.onFailure(success, errorMsg)
                }

            })
        } else {
            LocalOverrideStore.clearOverride(context, object : LocalOverrideStore.Callback {
                override fun onFailure(errorMsg: String) {
                    callBack.onFailure(false, errorMsg)
                }

                override fun onSuccess() {
                    callBack.onSuccess()
                }
            })
        }
    }

    /**
     * Always goes over HTTP. The success flag from the API reaches onResult or onFailure
     * unchanged.
     */
    fun loadSettings(callBack: SettingsCallback) {
        UserSettingsApi.load(context, object: UserSettingsApi.ContactsLocalSyncer {
            override fun onFailure(success: Boolean, errorMsg: String) {
                callBack.onFailure(success, errorMsg)
            }

            override fun onResult(success: Boolean) {
                callBack.onResult(success)
            }
        })
        }

    /**
     * Converts the stored offset from seconds to milliseconds; for example, timeOffsetSeconds 3600
     * gives 3,600,000.
     */
    fun getTimeOffsetMillis(): Long {
        return TimeUnit.SECONDS.toMillis(timeOffsetSeconds.toLong())
    }

    /**
     * Compares the stored offset with the raw offset of the device's default zone, which leaves
     * out daylight saving. For example, 3600 seconds against a zone whose standard time is UTC+1
     * gives 3,600,000 equal to 3,600,000, so the result is false even during summer time.
     */
    fun isTimeZoneDifferent(): Boolean {
        return TimeUnit.SECONDS.toMillis(timeOffsetSeconds.toLong()) != TimeZone.getDefault().rawOffset.toLong()
    }

    fun isHttpEnabled(): Boolean {
        return httpEnabled
    }

    /**
     * On HTTP, list order becomes priority: each slot gets its 1-based position before the whole
     * list is sent in one request, so [A, B, C] gets 1, 2, 3. The priorities are written into the
     * passed objects themselves. The local saver receives the list without that step.
     */
    fun saveTimeSlots(timeSlots: List<TimeSlot2>, callBack: TimeSlotOrderCallback) {
        if (httpEnabled) {
            var counter = 0
            timeSlots.forEach { timeSlot ->
                timeSlot.setPriority(++counter)
            }
            TimeSlotSaveApi.save(context, timeSlots, object: TimeSlotSaveApi.Callback {
                override fun onSuccess() {
                    callBack.onSuccess()
                }

                override fun onFailure(success: Boolean, errorMsg: String) {
                    callBack.onFailure(success, errorMsg)
                }

            })
        } else {
            LocalTimeSlotOrderSaver.save(context, timeSlots, object: LocalTimeSlotOrderSaver.Callback {
                override fun onFailure(errorMsg: String) {
                    callBack.onFailure(false, errorMsg)
                }

                override fun onSuccess() {
                    callBack.onSuccess()
                }
            })
        }
    }

    /**
     * Always goes over HTTP with the extension as given, and hands the loaded call-forward string
     * to the callback unchanged.
     */
    fun fetchCallForward(userExtension: String, callback: CallForwardCallback) {
        CallForwardFetchApi.fetch(context, userExtension, object : CallForwardFetchApi.Callback {
            override fun onCallForwardLoaded(callForward: String) {
                callback.onCallForwardLoaded(callForward)
            }

            override fun onFailure(success: Boolean, errorMsg: String) {
                callback.onFailure(success, errorMsg)
            }
        })
    }

    /**
     * Always goes over HTTP. The id is stored before the callback runs, so code in
     * onNumberIdLoaded can already call fetchCallForwardSettings or setCallForwarding and have the
     * new id used.
     */
    fun fetchNumberId(callback: NumberIdCallback) {
        CallForwardNumberApi.fetch(context, object : CallForwardNumberApi.Callback {
            override fun onNumberIdLoaded(numberId: String) {
                callForwardNumberId = numberId
                callback.onNumberIdLoaded(numberId)
            }

            override fun onFailure(success: Boolean, errorMsg: String) {
                callback.onFailure(success, errorMsg)
            }
        })
    }

    fun fetchSchedules(callback: ScheduleListCallback) {
        if (httpEnabled) {
            // Today's bounds in the device's default time zone: the start is 00:00:00.000 and the
            // end is 23:59:59.000, both as whole epoch seconds. On a day with no clock change the
            // end is 86,399 seconds after the start.
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            var startRange = TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis())

            cal.set(Calendar.HOUR_OF_DAY, 23)
            cal.set(Calendar.MINUTE, 59)
            cal.set(Calendar.SECOND, 59)
            cal.set(Calendar.MILLISECOND, 0)
            var endRange = TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis())

            ScheduleListApi.fetch(startRange, endRange, context, object : ScheduleListApi.Callback {
                override fun onSchedulesLoaded(schedulesList: ArrayList<Schedule>, count: Int) {
                    // Each schedule is changed in place. All four times are rebuilt from only
                    // their hour and minute, so the date, seconds and milliseconds are dropped
                    // before the list reaches the caller.
                    schedulesList.forEach {
                        var time1Millis = it.startTime
                        val time1 = AppSettings.calendarFromMillis(time1Millis)
                        val time1M = AppSettings.getMillisFromHoursMinutes(
                            time1.get(Calendar.HOUR_OF_DAY),
                            time1.get(Calendar.MINUTE)
                        )
                        it.setStartTime(time1M)


                        var time2Millis = it.endTime
                        val time2 = AppSettings.calendarFromMillis(time2Millis)
                        val time2M = AppSettings.getMillisFromHoursMinutes(
                            time2.get(Calendar.HOUR_OF_DAY),
                            time2.get(Calendar.MINUTE)
                        )
                        it.setEndTime(time2M)


                        var time3Millis = it.overrideStartTime
                        val time3 = AppSettings.calendarFromMillis(time3Millis)
                        val time3M = AppSettings.getMillisFromHoursMinutes(
                            time3.get(Calendar.HOUR_OF_DAY),
                            time3.get(Calendar.MINUTE)
                        )
                        it.setOverrideStartTime(time3M)


                        var time4Millis = it.overrideEndTime
                        val time4 = AppSettings.calendarFromMillis(time4Millis)
                        val time4M = AppSettings.getMillisFromHoursMinutes(
                            time4.get(Calendar.HOUR_OF_DAY),
                            time4.get(Calendar.MINUTE)
                        )
                        it.setOverrideEndTime(time4M)

                    }
                    // The third argument is false for server data here and true on the local path
                    // below, which hands its schedules on unchanged.
                    callback.onSchedulesLoaded(schedulesList, count, false)
                }

                override fun onFailure(success: Boolean, errorMsg: String) {
                    callback.onFailure(success, errorMsg)
                }
            })
        } else {
            LocalScheduleLoader.load(context, object : LocalScheduleLoader.Callback {
                override fun onSchedulesLoaded(schedules: List<Schedule>, count: Int) {
                    callback.onSchedulesLoaded(schedules, count, true)
                }

                override fun onFailure(errorMsg: String) {
                    callback.onFailure(false, errorMsg)
                }

            })
        }
    }

    /**
     * active chooses between enabling and disabling, and httpEnabled chooses the target. Only
     * enabling uses statusId. Disabling over HTTP sends no id, and disabling locally clears the
     * stored override, the same call cancelOverride and removeOverride use.
     */
    fun setStatusActive(active: Boolean, statusId: String, callBack: ScheduleActionCallback) {
        if (active) {
            if (httpEnabled) {
                StatusEnableApi.enable(context, statusId, object : StatusEnableApi.Callback {
                    override fun onSuccess() {
                        callBack.onSuccess()
                    }

                    override fun onFailure(success: Boolean, errorMsg: String) {
                        callBack.onFailure(success, errorMsg)
                    }

                })
            } else {
                LocalOverrideStore.enableStatus(context, statusId, object : LocalOverrideStore.Callback {
                    override fun onFailure(errorMsg: String) {
                        callBack.onFailure(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }

                })
            }
        } else {
            if (httpEnabled) {
                StatusEnableApi.disable(context, object : StatusEnableApi.Callback {
                    override fun onSuccess() {
                        callBack.onSuccess()
                    }

                    override fun onFailure(success: Boolean, errorMsg: String) {
                        callBack.onFailure(success, errorMsg)
                    }

                })
            } else {
                LocalOverrideStore.clearOverride(context, object : LocalOverrideStore.Callback {
                    override fun onFailure(errorMsg: String) {
                        callBack.onFailure(false, errorMsg)
                    }

                    override fun onSuccess() {
                        callBack.onSuccess()
                    }

                })
            }
        }
    }

    /**
     * Always goes over HTTP. The username is read from Profile at call time and sent together with
     * the enabled flag.
     */
    fun setCallForwardingEnabled(enabled: Boolean, callBack: SettingsCallback) {
        UserSettingsApi.update(context, Profile.getUsername(context), enabled, object: UserSettingsApi.ContactsLocalSyncer {
            override fun onFailure(success: Boolean, errorMsg: String) {
                callBack.onFailure(success, errorMsg)
            }

            override fun onResult(success: Boolean) {
                callBack.onResult(success)
            }
        })
    }

    /**
     * Passes a reference to the private constructor, so the three holder type arguments map in
     * order to context, httpEnabled and timeOffsetSeconds (in seconds).
     */
    companion object : SingletonHolder3<ScheduleRemoteDataSource, Context, Boolean, Int>(::ScheduleRemoteDataSource)

}
