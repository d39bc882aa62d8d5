/*
 * Queues one GET for a page of conferences, with start and limit in the query string. It turns the
 * answer into Conference objects for the callback. The base listener classes log the reply or
 * failure before these subclasses act.
 */
package com.welsanor.meetMe.network

import android.content.Context
import com.android.volley.VolleyError
import org.json.JSONException
import org.json.JSONObject
import unnamed.Conference
import unnamed.RequestManager

/**
 * Loads the conference rooms of the server.
 */
object ConferenceListLoader {

    interface ConferenceListCallback {
        fun onSuccess(conferenceList: ArrayList<Conference>)
        fun onError(errorMsg: String)
    }

    /**
     * Queues a GetConferenceList request for [limit] conferences from [start]; the "list" array
     * of the answer is read with [Conference.fromJson].
     */
    fun fetchConferences(context: Context, start: Int, limit: Int, callback: ConferenceListCallback?) {
        val requestManager = RequestManager.getInstance(context)
        val action = ConferenceRequest.ConferenceAction.GetConferenceList
        // Sent as strings: start 0 and limit 20 give ?start=0&limit=20 after the path, because
        // getUrl puts GET params into the query.
        val params = mapOf("start" to start.toString(), "limit" to limit.toString())
        requestManager.addToRequestQueue(ConferenceRequest(requestManager, action, params, null,
                object : ConferenceRequest.ResponseListener(action) {
                    override fun onResponse(response: JSONObject) {
                        super.onResponse(response)
                        // A JSONException from a missing list or a malformed entry fails the whole
                        // page with onError, and no partial list is delivered. An empty array
                        // still gives onSuccess with an empty list.
                        try {
                            val list = response.getJSONArray("list")
                            val conferences = ArrayList<Conference>()
                            for (i in 0 until list.length()) {
                                conferences.add(Conference.fromJson(list.getJSONObject(i)))
                            }
                            callback?.onSuccess(conferences)
                        } catch (e: JSONException) {
                            callback?.onError(e.message ?: "")
                        }
                    }
                },
                object : ConferenceRequest.ErrorListener(context, requestManager, action) {
                    override fun onError(error: VolleyError) {
                        super.onError(error)
                        callback?.onError(error.message ?: "")
                    }
                }))
    }
}
