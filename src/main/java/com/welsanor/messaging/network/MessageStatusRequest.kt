/*
 * Fetches message delivery and read receipts from the messaging server and stores them as
 * MessageStatusDB rows, for single and group chats. requestSingleStatus and requestGroupStatus
 * build a request body and hand it to sendStatusRequest. Its response listener takes the "message"
 * object, saves it through parseMessageJson2 and reports the saved MsgStatus list, or an error
 * string, to a typed callback. parseMessageStatuses instead takes bulk JSON arrays, saves each
 * entry through parseStatusObject and parseStatusTimestamps, and calls notifyChanged once at the
 * end. Both paths first gather timestamps with putEventTimestamps into a map from user to a
 * three-slot LongArray, then call saveStatus once per user.
 */
package com.welsanor.messaging.network

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.android.volley.VolleyError
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.database.MessageStatusDB.Companion.MsgStatus
import com.welsanor.messaging.database.MessageStatusDB.MsgStatusEvent
import com.welsanor.messaging.database.MessageStatusDB.TableClass
import com.welsanor.messaging.database.MessageStatusDB.TableClass.GROUP_CHAT
import com.welsanor.messaging.database.MessageStatusDB.TableClass.SINGLE_CHAT
import com.welsanor.messaging.network.MessagingRequest.ErrorListener
import com.welsanor.messaging.network.MessagingRequest.MessagingAction
import com.welsanor.messaging.network.MessagingRequest.ResponseListener
import org.json.JSONArray
import org.json.JSONObject
import unnamed.Logger
import unnamed.closeDatabase
import unnamed.useOrCreateAndClose

object MessageStatusRequest {

    /**
     * Merges one event's timestamps into timesByUser, keyed by the user names found as keys of
     * times; a null times leaves the map unchanged. Callers in this object pass only DELIVERED and
     * READ, so slot 0 stays -1. Example: times {"bob": 12} with READ gives bob [-1, -1, 12000].
     */
    private fun putEventTimestamps(
        timesByUser: HashMap<String, LongArray>,
        times: JSONObject?,
        event: MsgStatusEvent
    ) {
        if (times != null) {
            // A value that is missing or not a number reads as 0 and is stored as 0, not -1, so
            // timestampOrDefault does not treat it as unset.
            times.keys().forEach {
                // server sends seconds, stored as milliseconds
                val scope = times.optLong(it, 0) * 1000

                // per user: [0] sent, [1] delivered, [2] read; -1 means not set
                var eventsTimes = timesByUser[it]
                // A user seen for the first time gets a fresh array. A user already present keeps
                // the slots set by an earlier call, so the DELIVERED and READ calls merge into one
                // array per user.
                if (eventsTimes == null) {
                    eventsTimes = LongArray(3) { -1 }
                    timesByUser[it] = eventsTimes
                }

                when (event) {
                    MsgStatusEvent.SENT -> eventsTimes[0] = scope
                    MsgStatusEvent.DELIVERED -> eventsTimes[1] = scope
                    MsgStatusEvent.READ -> eventsTimes[2] = scope
                }
            }
        }
    }

    /**
     * Reads the "message" object of a single-chat response and saves it under the msgId the caller
     * supplies; returns null when that object is absent.
     */
    private fun parseSingleChatMessage(
            msgId: String,
            response: JSONObject?,
            times: HashMap<String, LongArray>,
            msgDB: MessageStatusDB,
            writableDatabase: SQLiteDatabase?
    ): ArrayList<MsgStatus>? {
        val messageJson = response?.optJSONObject("message")
        if (messageJson != null) {
            return parseMessageJson2(TableClass.SINGLE_CHAT, msgId, messageJson, times, msgDB, writableDatabase)
        }
        Logger.warn("parseSingleChatMessage unable to get message json")
        return null
    }

    /**
     * Unlike the single-chat case, the msgId comes from inside the "message" object, which is why
     * requestGroupStatus sends none.
     */
    private fun parseGroupChatMessageJson(
        response: JSONObject?,
        times: HashMap<String, LongArray>,
        msgDB: MessageStatusDB,
        writableDatabase: SQLiteDatabase,
        isNew: Boolean
    ): ArrayList<MsgStatus>? {
        val messageJson = response?.optJSONObject("message")
        if (messageJson != null) {
            val msgId = messageJson.optString("msgId")
            return parseMessageJson2(TableClass.GROUP_CHAT, msgId, messageJson, times, msgDB, writableDatabase)
        }
        Logger.warn("parseSingleChatMessage unable to get message json")
        return null
    }

    private fun parseGroupChatMessages(
        response: JSONObject?,
        times: HashMap<String, LongArray>,
        msgDB: MessageStatusDB,
        writableDatabase: SQLiteDatabase?
    ): ArrayList<MsgStatus>? {
        // Passes the given handle, a factory for a new one, and a block that gets the chosen
        // database as its receiver plus a flag saying whether it was newly created. The handle
        // that reaches parseGroupChatMessageJson is therefore never null.
        return useOrCreateAndClose(
            writableDatabase,
            { msgDB.writableDatabase },
            { isNew -> parseGroupChatMessageJson(response, times, msgDB, this, isNew) }
        )
    }
    /**
     * Saves one bulk entry, once for every user named under receivedAt or readAt, using the
     * entry's own msgId.
     */
    private fun parseStatusTimestamps(
        timesByUser: HashMap<String, LongArray>,
        jsonArray: JSONObject,
        msgDB: MessageStatusDB,
        tableClass: TableClass,
        writableDatabase: SQLiteDatabase,
        newDatabase: Boolean
    ): List<MsgStatus> {

        // parseMessageStatuses shares this map across all entries, so it is emptied first;
        // otherwise users from an earlier message would be saved again under this msgId.
        timesByUser.clear()

        val list = arrayListOf<MsgStatus>()
        val msgId = jsonArray.optString("msgId") ?: return emptyList()
        val receivedAt = jsonArray.optJSONObject("receivedAt")
        val readAt = jsonArray.optJSONObject("readAt")
        putEventTimestamps(timesByUser, receivedAt, MsgStatusEvent.DELIVERED)
        putEventTimestamps(timesByUser, readAt, MsgStatusEvent.READ)

        val userTimes = timesByUser

        userTimes.forEach { entry ->
            val user = entry.key
            val status = entry.value
            if (status.size < 3) {
                Logger.warn("parseTimeStamps times.length < 3:%d", status.size)
                return list
            }
            // Slots still at -1, and 0 values, become null, whereas parseMessageJson2 substitutes
            // the default timestamp. Example: [-1, 12000, -1] saves delivered 12000 with sent and
            // read null.
            val sentTime = status[0].toNullableTimestamp()
            val deliveredTime = status[1].toNullableTimestamp()
            val readTime = status[2].toNullableTimestamp()
            val result =
                msgDB.saveStatus(tableClass, msgId, user, true, writableDatabase, sentTime, deliveredTime, readTime, true)
            list.add(result)
        }
        return list
    }

    /**
     * Maps every non-positive value, including the -1 unset marker, to null and keeps positive
     * values unchanged.
     */
    fun Long.toNullableTimestamp(): Long? {
        if (this <= 0) {
            return null
        }
        return this
    }

    /**
     * Bulk entry point. A null or empty array is skipped, and the method returns true whenever it
     * completes without throwing.
     */
    fun parseMessageStatuses(
        singleChatMessages: JSONArray?,
        groupChatMessages: JSONArray?,
        messageStatusDB: MessageStatusDB
    ): Boolean {
        // One writable handle is opened up front and passed to every entry, so the per-entry
        // helpers reuse it instead of opening their own.
        val writableDatabase = messageStatusDB.writableDatabase

        // Reused for every entry; parseStatusTimestamps clears it at the start of each one.
        val times = HashMap<String, LongArray>()

        val singleChatMessagesSize = singleChatMessages?.length() ?: 0
        val groupChatMessagesSize = groupChatMessages?.length() ?: 0

        Logger.info("parseMessageStatus started, for single messages:%d, group:%d", singleChatMessagesSize, groupChatMessagesSize)

        if (singleChatMessages != null && singleChatMessages.length() > 0) {
            for (i in 0 until singleChatMessages.length()) {
                // optJSONObject gives null for an element that is not an object, which
                // parseStatusObject turns into an empty list. The returned list is discarded; only
                // the database writes matter here.
                val messageResponse = singleChatMessages.optJSONObject(i)
                parseStatusObject(TableClass.SINGLE_CHAT, messageResponse, times, messageStatusDB, writableDatabase)
            }
        }

        if (groupChatMessages != null && groupChatMessages.length() > 0) {
            for (i in 0 until groupChatMessages.length()) {
                val messageResponse = groupChatMessages.optJSONObject(i)
                parseStatusObject(TableClass.GROUP_CHAT, messageResponse, times, messageStatusDB, writableDatabase)
            }
        }
        // Listeners are notified once, after all entries are stored, rather than once per row.
        messageStatusDB.notifyChanged()
        Logger.info("parseMessageStatus finished")
        return true
    }

    private fun parseStatusObject(
        tableClass: TableClass,
        messageResponse: JSONObject?,
        times: HashMap<String, LongArray>,
        msgDB: MessageStatusDB,
        writableDatabase: SQLiteDatabase?
    ): List<MsgStatus> {
        // A null entry yields an empty list without touching the database.
        if (messageResponse == null) {
            return emptyList()
        }
        return useOrCreateAndClose(
            writableDatabase,
            { msgDB.writableDatabase },
            { isNew ->
                parseStatusTimestamps(times, messageResponse, msgDB, tableClass, this, isNew)
            })
    }

    /**
     * Saves one status per user found in receivedAt and readAt, merged into map, under the given
     * type and msgId, and returns the saved statuses.
     */
    fun parseMessageJson2(
        type: TableClass,
        msgId: String?,
        response: JSONObject?,
        map: java.util.HashMap<String, LongArray>,
        messageStatusDB: MessageStatusDB,
        writableDatabase: SQLiteDatabase?
    ): java.util.ArrayList<MsgStatus>? {
        Logger.debug("parseMessageJson() = $response")
        // When no handle is passed, this method opens its own and closes it at the end. A handle
        // that is passed in is left open for the caller.
        val isNewDatabase = writableDatabase == null
        val database = writableDatabase ?: messageStatusDB.writableDatabase
        if (response == null) {
            Logger.warn("parseMessageJson json is null")
            return null
        }
        if (msgId.isNullOrEmpty()) {
            Logger.warn("parseMessageJson msgId.isNullOrEmpty:$msgId")
            return null
        }
        val list = arrayListOf<MsgStatus>()
        val receivedAt = response.optJSONObject("receivedAt")
        val readAt = response.optJSONObject("readAt")
        putEventTimestamps(map, receivedAt, MsgStatusEvent.DELIVERED)
        putEventTimestamps(map, readAt, MsgStatusEvent.READ)
        // Entries the caller already put in map are saved too; the callers in this object always
        // pass a fresh empty map.
        for (entry in map.entries) {
            val user = entry.key
            val userTimes = entry.value
            if (userTimes.size < 3) {
                Logger.warn("parseMessageJson times.length < 3:%d", userTimes.size)
                break
            }
            // A failure for one user is printed and skipped, so the remaining users are still
            // saved; that user is simply left out of the list.
            try {
                // Slots still at -1 become MessageStatusDB.defaultTimestamp() through
                // timestampOrDefault.
                val result = messageStatusDB.saveStatus(
                        type,
                        msgId, user, true, database,
                        userTimes[0].timestampOrDefault(), userTimes[1].timestampOrDefault(), userTimes[2].timestampOrDefault()
                )
                list.add(result)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Logger.debug("msgId $msgId saved status")
        }

        // Here this is only logged; sendStatusRequest is where it becomes an error.
        if (type == TableClass.SINGLE_CHAT && list.size > 1) {
            Logger.warn("parseMessageJson for single chat, result size > 1:${list.size}")
        }

        if (isNewDatabase) {
            database.closeDatabase()
        }

        return list
    }

    /**
     * Only the exact -1 marker is replaced; 0 and any other value pass through unchanged.
     */
    private fun Long.timestampOrDefault(): Long? {
        if (this == -1L) {
            return MessageStatusDB.defaultTimestamp()
        }
        return this
    }

    @JvmStatic
    fun requestSingleStatus(
        context: Context,
        msgId: String,
        callback: SingleChatMsgStatusCallback,
        username: String = Profile.getUsername(context)
    ) {
        val requestMap = mapOf(
            "user" to username,
            "messageId" to msgId
        )

        // No auth map is sent, and msgId is passed separately because the single-chat response is
        // saved under it.
        sendStatusRequest(
            context,
            SINGLE_CHAT,
            requestMap,
            null,
            msgId,
            callback)
    }

    @JvmStatic
    fun requestGroupStatus(
        context: Context,
        groupId: String,
        msgId: String,
        callback: GroupChatMsgStatusCallback,
        username: String = Profile.getUsername(context)
    ) {

        val requestMap = mapOf(
            "messageId" to msgId,
            "group_id" to groupId
        )

        // The username goes into the auth map under "me" rather than the body. msgId is null
        // because the group response carries its own.
        sendStatusRequest(context, TableClass.GROUP_CHAT, requestMap, mapOf("me" to username), null, callback)

    }


    private fun sendStatusRequest(
            context: Context,
            tc: TableClass,
            requestMap: Map<String, String>,
            authMap: Map<String, String>?,
            msgId: String?,
            statusCallback: StatusCallback) {
        val requestManager = Messaging.getInstance().getRequestManager()

        // Exhaustive over the two TableClass values, so no else branch is needed.
        val action = when (tc) {
            SINGLE_CHAT -> MessagingAction.GetSingleMessagesState
            TableClass.GROUP_CHAT -> MessagingAction.GetGroupMessagesState
        }

        val msgStatusRequest = MessagingRequest(
            requestManager,
            action,
            authMap,
            requestMap,
            object : ResponseListener(
                action
            ) {
                override fun onResponse(response: JSONObject?) {
                    super.onResponse(response)

                    // A null response and a response without "success": true both end in onError,
                    // with no database access.
                    if (response == null) {
                        Logger.warn("getStatusForMessage with null response")
                        statusCallback.onError("getStatusForMessage with null response")
                        return
                    }

                    if (!response.optBoolean("success", false)) {
                        Logger.warn("getStatusForMessage is false")
                        statusCallback.onError("getStatusForMessage is false")
                        return
                    }

                    // This handle is passed into the parsers so they reuse it. It is closed below,
                    // before any callback runs.
                    val msgDB = MessageStatusDB.getInstance(context)
                    val writableDatabase = msgDB.writableDatabase


                    var msgStatuses: ArrayList<MsgStatus>? = null
                    var error: String? = null

                    when(tc) {
                        SINGLE_CHAT -> {
                            // Throws when a single-chat request was built without a msgId;
                            // requestSingleStatus always supplies one.
                            val msgId = msgId ?: throw IllegalStateException("Required value was null.")
                            msgStatuses = parseSingleChatMessage(msgId,
                                    response, hashMapOf(),
                                    msgDB, writableDatabase)
                            // The statuses are already saved in the database even when this case
                            // becomes an error.
                            if (tc == SINGLE_CHAT && msgStatuses != null && msgStatuses.size > 1) {
                                error = "returned more than one status for single chat msgStatus: ${msgStatuses.size}"
                            }
                        }
                        GROUP_CHAT -> {
                            msgStatuses = parseGroupChatMessages(
                                    response, hashMapOf(),
                                    msgDB, writableDatabase)
                        }
                    }
                    // Null means the "message" object was missing, or, for single chat, the msgId
                    // was empty.
                    if (msgStatuses == null) {
                        error = "returned error is null"
                    }


                    writableDatabase.close()

                    if (error != null) {
                        statusCallback.onError(error)
                    } else {

                        val statuses = msgStatuses


                        when(tc) {
                            SINGLE_CHAT -> {
                                // The cast holds because each public entry point pairs its
                                // TableClass with the matching callback type; a mismatched
                                // callback would throw ClassCastException.
                                statusCallback as SingleChatMsgStatusCallback
                                // The callback receives the first status, or null for an empty
                                // list, together with the full list.
                                val status = statuses?.firstOrNull()
                                statusCallback.onSingleStatusLoaded(status, statuses)
                            }
                            GROUP_CHAT -> {
                                statusCallback as GroupChatMsgStatusCallback
                                statusCallback.onGroupStatusesLoaded(statuses)
                            }
                        }

                    }
                }
            },
            object : ErrorListener(context, requestManager, action) {
                override fun onError(error: VolleyError?) {
                    super.onError(error)
                    error?.printStackTrace()
                    // A transport error with no message is reported as an empty string.
                    val errorMsg = error?.message ?: ""
                    statusCallback.onError(errorMsg)
                }
            }
        )
        // Queues the request; the listeners above run when the response or the error arrives.
        requestManager.add(msgStatusRequest)
    }

    /**
     * Base for both callbacks; onError receives a text reason for network, server or parsing
     * failures.
     */
    interface StatusCallback {
        fun onError(error: String)
    }


    /**
     * Receives every saved status of a group message, one per user.
     */
    interface GroupChatMsgStatusCallback : StatusCallback {
        fun onGroupStatusesLoaded(msgStatuses: List<MsgStatus>?)
    }

    /**
     * Receives the single expected status plus the full list it came from.
     */
    interface SingleChatMsgStatusCallback : StatusCallback {
        fun onSingleStatusLoaded(msgStatus: MsgStatus?, msgStatuses: List<MsgStatus>?)
    }

}
