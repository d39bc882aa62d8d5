/*
 * Each public action sends a POST through send, which ConferenceCreator also uses. send queues a
 * ConferenceRequest with form parameters and maps its outcome to the optional callback. The base
 * listeners log first; then these subclasses decide success from the JSON body or pass the network
 * error on.
 */
package com.welsanor.meetMe.network

import android.content.Context
import com.android.volley.VolleyError
import org.json.JSONObject
import unnamed.RequestManager

/**
 * Starts and stops a conference's recording and removes participants from it.
 */
object ConferenceController {

    /**
     * Told how an action on a conference ended: success when the server answered
     * "success": true, otherwise the server's "msg" (or the network error's message).
     */
    interface ActionCallback {
        fun onSuccess()
        fun onError(errorMsg: String)
    }

    fun startRecording(context: Context, conferenceNumber: String, callback: ActionCallback?) {
        send(context, ConferenceRequest.ConferenceAction.StartRecording, mapOf("number" to conferenceNumber), callback)
    }

    fun stopRecording(context: Context, conferenceNumber: String, callback: ActionCallback?) {
        send(context, ConferenceRequest.ConferenceAction.StopRecording, mapOf("number" to conferenceNumber), callback)
    }

    fun removeParticipant(context: Context, conferenceNumber: String, usernum: String, callback: ActionCallback?) {
        send(context, ConferenceRequest.ConferenceAction.RemoveParticipant,
                mapOf("number" to conferenceNumber, "usernum" to usernum), callback)
    }

    /**
     * Queues one conference action with the given form parameters.
     */
    internal fun send(context: Context, action: ConferenceRequest.ConferenceAction,
                      params: Map<String, String>, callback: ActionCallback?) {
        val requestManager = RequestManager.getInstance(context)
        // urlParams is null, since for these POST actions the map is the form body rather than the
        // query.
        requestManager.addToRequestQueue(ConferenceRequest(requestManager, action, params, null,
                object : ConferenceRequest.ResponseListener(action) {
                    override fun onResponse(response: JSONObject) {
                        // super.onResponse logs the reply before the callback runs.
                        super.onResponse(response)
                        // A missing success counts as failure, and a missing msg then gives an
                        // empty string.
                        if (response.optBoolean("success")) {
                            callback?.onSuccess()
                        } else {
                            callback?.onError(response.optString("msg"))
                        }
                    }
                },
                object : ConferenceRequest.ErrorListener(context, requestManager, action) {
                    override fun onError(error: VolleyError) {
                        // super.onError logs and may report an expired token before the caller
                        // hears of the error. A null message becomes empty.
                        super.onError(error)
                        callback?.onError(error.message ?: "")
                    }
                }))
    }
}
