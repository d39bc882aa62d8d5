/*
 * Remote VirtualMeetingDataSource that turns each operation into a VirtualMeetingRequest on a
 * shared RequestManager queue. Each method picks an action, builds the endpoint and an optional
 * parameter map, then hands over the suspended continuation with a parser lambda that turns the
 * JSON reply into the result. The form-view CallTo is requested once, in a GlobalScope async, and
 * kept in deferredCall until clearCache or a failed request drops it. Create and update share
 * sendMeeting, which fills in the default username and picks the endpoint.
 */
package com.welsanor.virtualmeeting.data.source

import android.content.Context

import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType
import com.welsanor.virtualmeeting.network.VirtualMeetingRequest
import com.welsanor.virtualmeeting.network.VirtualMeetingRequestAction
import com.welsanor.virtualmeeting.network.exceptions.VMNetworkException

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.serialization.json.Json

import org.json.JSONObject

import unnamed.CallTo
import unnamed.Logger
import unnamed.RequestManager
import unnamed.VirtualMeetingDeleteResponse
import unnamed.VirtualMeetingListResponse
import unnamed.VirtualMeetingSaveResponse
import unnamed.logError
import unnamed.putIfNotNull
import kotlinx.coroutines.GlobalScope

/**
 * The debug flag only controls whether virtualMeetingDelete logs its built URL.
 */
class RepoRemote(
    context: Context,
    private val debug: Boolean = false
) : VirtualMeetingDataSource {
    //region parsers
    private val jsonNoDefaults by lazy {
        Json {
            encodeDefaults = false
        }
    }
    //endregion

    private val requestQueue by lazy {
        RequestManager.getInstance(context)
    }
    private val defaultProfile by lazy {
        Profile.getUsername(context)
    }
    /**
     * Every read either returns the cached Deferred or starts a new form-view request. A failing
     * request clears the property so the next read retries, and yields null.
     */
    private var deferredCall: Deferred<CallTo?>? = null
        get() {
            field?.let {
                return it
            }

            // The request runs in GlobalScope, so it is not cancelled along with whichever caller
            // first read the property.
            field = GlobalScope.async(
                start = CoroutineStart.DEFAULT
            ) {
                try {
                    requestFormView()
                } catch (e: Exception) {
                    deferredCall = null
                    null
                }
            }
            return field
        }

    init {
        // Reading deferredCall here runs the getter, so the form-view request starts as soon as
        // the repository is built.
        Logger.d("loading mDeferredCallTo.. $deferredCall")
    }

    private val jsonIgnoreUnknown = Json {
        ignoreUnknownKeys = true
    }

    override fun clearCache() {
        super.clearCache()
        // Dropping the Deferred makes the next fetchStatus start a fresh form-view request instead
        // of reusing the cached one.
        deferredCall = null
    }

    override suspend fun fetchStatus(): CallTo {
        // Callers that arrive while the request is running await the same Deferred. A failed
        // request gives null, which becomes a plain Exception here.
        return deferredCall?.await() ?: throw Exception("unable to get mDeferredCallTo")
    }

    private suspend fun requestFormView(): CallTo =
        suspendCoroutine { continuation ->
            val action = VirtualMeetingRequestAction.VIRTUAL_MEET_FORM_VIEW
            val nanoTime = System.nanoTime()
            VirtualMeetingRequest(
                requestQueue, action, continuation, null, true,
                {
                    val parseNanos = System.nanoTime() - nanoTime
                    // Integer division truncates, so 2_500_000_000 ns is logged as 2 seconds.
                    Logger.d("virtualMeetingFormView took $parseNanos nanoseconds, which is ${parseNanos / 1000000000} seconds")
                    CallTo.CREATOR.parse(it)
                },
            )
        }

    /**
     * The default username is written into the caller's object before toRequestMap runs, so the
     * caller sees that change too.
     */
    private suspend fun sendMeeting(virtualMeeting: VirtualMeeting, create: Boolean): VirtualMeeting =
        suspendCoroutine { continuation ->
            if (virtualMeeting.username.isNullOrEmpty()) {
                virtualMeeting.username = defaultProfile
            }

            // Null or empty attendees throw IllegalArgumentException before any request is queued.
            require(!virtualMeeting.attendees.isNullOrEmpty()) {
                "Attendees list cannot be empty"
            }

            if (virtualMeeting.attendees.isNullOrEmpty()) {
                throw VMNetworkException(
                    "Attendees list cannot be empty",
                    mapOf("attendees" to null)
                )
            }

            val map = virtualMeeting.toRequestMap()
            val action: VirtualMeetingRequestAction
            val apiEndPoint: String
            if (create) {
                action = VirtualMeetingRequestAction.VIRTUAL_MEET_CREATE
                apiEndPoint = action.actionUrl
            } else {
                action = VirtualMeetingRequestAction.VIRTUAL_MEET_UPDATE
                // updateVirtualMeeting already rejects blank ids, so calls through it always reach
                // the id-specific URL.
                virtualMeeting.id.let { id ->
                    if (id.isNullOrEmpty()) {
                        logError(
                            "virtualMeetingUpdate without an id"
                        )
                        apiEndPoint = action.actionUrl
                    } else {
                        apiEndPoint = action.getUrlWithParams(id)
                    }
                }
            }

            VirtualMeetingRequest(
                requestQueue,
                action.method,
                apiEndPoint,
                continuation,
                map,
                true,
                {
                    // Parses with the default Json, which rejects unknown keys. On success it
                    // returns a copy carrying the id from the reply and a cleared errorMessage;
                    // otherwise it throws with the raw reply in the message.
                    val jsonResponse = Json.decodeFromString(VirtualMeetingSaveResponse.serializer(), it.toString())

                    if (jsonResponse.isSuccess) {
                        virtualMeeting.copy(id = jsonResponse.virtualMeeting, errorMessage = null)
                    } else {
                        val msg = "response success is false. content:$it"
                        Logger.e(msg)
                        throw NetworkRequestException(msg, action)
                    }
                },
            )
        }

    override suspend fun saveVirtualMeeting(virtualMeeting: VirtualMeeting): VirtualMeeting {

        // Create requires a null or blank id, and update requires a non-blank one, so each path
        // gets the right endpoint in sendMeeting.
        require(virtualMeeting.id.isNullOrBlank()) {
            "virtualMeetingCreate must be null (${virtualMeeting.id})"
        }
        return sendMeeting(virtualMeeting, true)
    }

    override suspend fun updateVirtualMeeting(virtualMeeting: VirtualMeeting): VirtualMeeting {
        require(!virtualMeeting.id.isNullOrBlank()) {
            "virtualMeetingUpdate cannot be null or blank"
        }
        return sendMeeting(virtualMeeting, false)
    }

    override suspend fun virtualMeetingGet(
        id: String,
        force: Boolean,
        timezoneDiff: Int?,
    ): VirtualMeeting? = suspendCoroutine { continuation ->
        val action = VirtualMeetingRequestAction.VIRTUAL_MEET_GET
        val apiEndPoint = action.getUrlWithParams(id)
        // The map is null when no offset is given, so no timezonediff is sent; an offset of -120
        // is sent as "-120".
        val map = timezoneDiff?.let {
            mapOf("timezonediff" to timezoneDiff.toString())
        }
        val nanoTime = System.nanoTime()
        VirtualMeetingRequest(
            requestQueue,
            action.method,
            apiEndPoint,
            continuation,
            map,
            true,
            {
                val parseNanos = System.nanoTime() - nanoTime
                // Divides by 1_000_000 to give whole milliseconds.
                Logger.d("virtualMeetingGet for id:$id finished, took:$parseNanos nanosecond, which is ${parseNanos / 1000000} millisec")
                jsonIgnoreUnknown.decodeFromString(VirtualMeeting.serializer(), it.toString())
            },
        )
    }

    override suspend fun virtualMeetingList(
        start: Int,
        limit: Int,
        username: String?,
        type: VirtualMeetingType,
        timezoneDiff: Int?,
    ): List<VirtualMeeting> = suspendCoroutine { continuation ->

        val action = VirtualMeetingRequestAction.VIRTUAL_MEET_LIST
        // start and limit are always sent. username and timezonediff are added only when non-null;
        // the same map goes to both getUrlWithParams and the request.
        val map = HashMap<String, String>()
        map["start"] = start.toString()
        map["limit"] = limit.toString()
        map.putIfNotNull("username", username)
        map.putIfNotNull("timezonediff", timezoneDiff?.toString())
        val apiEndPoint = action.getUrlWithParams(params = map)
        VirtualMeetingRequest(
            requestQueue,
            action.method,
            apiEndPoint,
            continuation,
            map,
            true,
            {
                // Unknown keys are ignored here. A null list from the reply becomes a
                // NetworkRequestException.
                jsonIgnoreUnknown.decodeFromString(VirtualMeetingListResponse.serializer(), it.toString()).toList()
                    ?: throw NetworkRequestException("no virtual meeting found", action)
            },
        )
    }

    override suspend fun virtualMeetingListByType(
        username: String,
        type: VirtualMeetingType,
    ): List<VirtualMeeting> {
        return emptyList()
    }

    override suspend fun hasVirtualMeeting(id: String): Boolean =
        suspendCoroutine { continuation ->

            val action = VirtualMeetingRequestAction.VIRTUAL_MEET_AUTO_DIAL_OUT
            val apiEndPoint = action.getUrlWithParams(id)
            // The URL is built first, but a blank id still throws IllegalArgumentException before
            // the request is created.
            require(id.isNotBlank())
            VirtualMeetingRequest(
                requestQueue,
                action.method,
                apiEndPoint,
                continuation,
                null,
                true,
                SuccessParser,
            )
        }

    /**
     * A single stateless parser reused by hasVirtualMeeting. optBoolean returns false when
     * "success" is missing or cannot be read as a boolean.
     */
    private object SuccessParser : (JSONObject) -> Boolean {
        override fun invoke(response: JSONObject): Boolean {
            return response.optBoolean("success")
        }
    }

    override suspend fun virtualMeetingDelete(
        ids: List<String>,
        noEmail: Boolean?,
    ): List<Pair<String, Boolean>> = suspendCoroutine { continuation ->

        val action = VirtualMeetingRequestAction.VIRTUAL_MEET_DELETE
        // true maps to "1" and false to "0". With null, the noemail parameter is left out of the
        // URL.
        val optNoEmail = noEmail?.let {
            if (it) "1" else "0"
        }
        val size = ids.size
        // An empty list throws before any request. One id is used as is; several are joined with
        // commas, so ["a","b","c"] becomes "a,b,c".
        val idString = if (size == 0) {
            Logger.e("virtualMeetingDelete ids is empty")
            throw Exception("virtualMeetingDelete ids is empty")
        } else if (size == 1) {
            ids[0]
        } else {
            val idStringBuilder = StringBuilder()
            for ((index, id) in ids.withIndex()) {
                idStringBuilder.append(id)
                if (index < size - 1) {
                    idStringBuilder.append(",")
                }
            }
            idStringBuilder.toString()
        }

        val apiEndPoint = if (optNoEmail != null) {
            action.getUrlWithParams(
                idString,
                params = mapOf("noemail" to optNoEmail)
            )
        } else {
            action.getUrlWithParams(idString)
        }
        if (debug) {
            Logger.d("virtualMeetingDelete with url:$apiEndPoint")
        }

        VirtualMeetingRequest(
            requestQueue,
            action.method,
            apiEndPoint,
            continuation,
            null,
            true,
            {
                val results = Json.decodeFromString(VirtualMeetingDeleteResponse.serializer(), it.toString()).results
                // Results are paired with ids by position, so reply order must match the order of
                // the ids. A reply with more results than ids throws IndexOutOfBoundsException.
                results.mapIndexed { index, lr ->
                    ids[index] to lr.success
                }
            },
        )
    }
}
