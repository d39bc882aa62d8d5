/*
 * Passes a failed group list request on to the caller's callback after the base error listener has
 * handled it.
 */
package com.welsanor.meetMe.network

import android.content.Context

import com.android.volley.VolleyError

import unnamed.RequestManager

/**
 * Group list error handler.
 */
class GroupListErrorHandler(context: Context, requestManager: RequestManager,
                            action: ConferenceRequest.ConferenceAction,
                            private val callback: GroupListCallback?) :
        ConferenceRequest.ErrorListener(context, requestManager, action) {

    override fun onError(error: VolleyError) {
        super.onError(error)
        // A null error message is passed on as an empty string.
        callback?.onError(errorMessage = (error.message ?: ""))
    }

}
