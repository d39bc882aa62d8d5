/*
 * Queues a GetParticipants ConferenceRequest on the RequestManager for the context and turns the
 * answer into ConferenceParticipant objects. Success, a malformed answer and a failed request all
 * end in the optional callback. With a null callback the request still runs but reports nothing.
 */
package com.welsanor.meetMe.network

import android.content.Context
import com.android.volley.VolleyError
import com.welsanor.meetMe.data.ConferenceParticipant
import org.json.JSONException
import org.json.JSONObject
import unnamed.RequestManager

/**
 * Loads the participants of one conference.
 */
object ParticipantListLoader {

    interface ParticipantListCallback {
        fun onSuccess(participantsList: ArrayList<ConferenceParticipant>)
        fun onError(errorMsg: String)
    }

    /**
     * Queues a GetParticipants request; each entry of the answer's "list" array is read with
     * [ConferenceParticipant.fromJson].
     */
    fun fetchParticipants(context: Context, conferenceNumber: String, callback: ParticipantListCallback?) {
        val requestManager = RequestManager.getInstance(context)
        val action = ConferenceRequest.ConferenceAction.GetParticipants
        requestManager.addToRequestQueue(ConferenceRequest(requestManager, action,
                mapOf("number" to conferenceNumber), null,
                object : ConferenceRequest.ResponseListener(action) {
                    override fun onResponse(response: JSONObject) {
                        // The base listener runs before parsing, so it sees the response even when
                        // parsing then fails.
                        super.onResponse(response)
                        try {
                            val list = response.getJSONArray("list")
                            val participants = ArrayList<ConferenceParticipant>()
                            // An empty array gives an empty list. A JSONException from any entry
                            // skips onSuccess entirely, so a partial list is never delivered.
                            for (i in 0 until list.length()) {
                                participants.add(ConferenceParticipant.fromJson(list.getJSONObject(i)))
                            }
                            callback?.onSuccess(participants)
                        } catch (e: JSONException) {
                            callback?.onError(e.message ?: "")
                        }
                    }
                },
                object : ConferenceRequest.ErrorListener(context, requestManager, action) {
                    override fun onError(error: VolleyError) {
                        super.onError(error)
                        // After the base handling, the failure is reported with its message, or
                        // with an empty string when it has none.
                        callback?.onError(error.message ?: "")
                    }
                }))
    }
}
