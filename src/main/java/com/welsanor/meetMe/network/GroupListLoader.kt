/*
 * Builds a group list request and queues it. Start and limit are sent as string parameters, and
 * the success and error handlers both report to the same callback.
 */
package com.welsanor.meetMe.network

import android.content.Context

import unnamed.RequestManager

/**
 * Group List loader.
 */
object GroupListLoader {
    fun fetchGroups(context: Context, start: Int, limit: Int,
                    callback: GroupListCallback?) {
        val requestManager = RequestManager.getInstance(context)
        val action = ConferenceRequest.ConferenceAction.GetGroupsList
        // For example, start 20 and limit 10 give the parameters start="20" and limit="10".
        val params = mapOf<String, String>("start" to start.toString(),
                "limit" to limit.toString())
        // Queue the conference request with the group list handlers
        requestManager.addToRequestQueue(ConferenceRequest(requestManager, action, params, null,
                GroupListSuccessHandler(action, callback),
                GroupListErrorHandler(context, requestManager, action, callback)))
    }

}
