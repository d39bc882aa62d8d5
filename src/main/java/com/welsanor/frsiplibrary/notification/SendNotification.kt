/*
 * Posts a username and a message as form fields to "post/user/notification" through the shared
 * RequestManager. A JSON answer with "success" true calls onSuccess with the server's "message",
 * or with the sent message when the answer has none. Any other answer calls onFailure with the
 * server's "error" text, and a network failure calls it with the error's message.
 */
package com.welsanor.frsiplibrary.notification

import com.android.volley.Request
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.FrsipRequest
import unnamed.Logger
import unnamed.RequestManager

/**
 * Sends a user a notification through the server (such as "pick up the call parked at 701").
 */
class SendNotification {

    interface Callback {
        fun onFailure(s: String)

        fun onSuccess(s: String)
    }

    companion object {
        /**
         * Posts [message] for [username]; the callback hears the server's answer or the error.
         */
        fun send(application: FrsipApplication, username: String, message: String, callback: Callback) {
            val requestManager = RequestManager.getInstance(application)
            val params = hashMapOf("username" to username, "message" to message)
            requestManager.addRequest(FrsipRequest(requestManager, Request.Method.POST,
                FrsipRequest.getBaseUrl(application) + "post/user/notification", params,
                { response ->
                    if (response.optBoolean("success")) {
                        callback.onSuccess(response.optString("message", message))
                    } else {
                        // An answer without "error" gives onFailure an empty string.
                        callback.onFailure(response.optString("error"))
                    }
                },
                { error ->
                    Logger.error("Notification to %s failed: %s", username, error.toString())
                    // Falls back to toString when the VolleyError carries no message.
                    callback.onFailure(error.message ?: error.toString())
                }))
        }
    }
}
