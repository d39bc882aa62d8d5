/*
 * Builds a GET request for a SIP account from an optional destination and group id, queues it on
 * RequestManager, and reports the answer through Callback. An error response and an answer with
 * success false both end in onFailure.
 */
package com.welsanor.frsiplibrary.network

import android.content.Context
import com.android.volley.Request
import unnamed.Logger
import unnamed.RequestManager
import java.net.URLEncoder

/**
 * Asks the server for the SIP account to call a destination with (a number, or a group's
 * conference): the server answers with the account's id and, for a temporary account, its
 * credentials.
 */
class AccountFetcher {
    interface Callback {
        fun onFailure()

        fun onSuccess(accountId: String?, username: String?, password: String?)
    }

    companion object {
        fun fetchAccount(context: Context, address: String?, groupId: String?, callback: Callback) {
            val requestManager = RequestManager.getInstance(context)
            // Only non-null parts go into the query, URL-encoded. For example, address "+1 555"
            // with no group gives destination=%2B1+555; with neither part the URL gets no question
            // mark.
            val query = listOfNotNull(
                address?.let { "destination=" + URLEncoder.encode(it, "UTF-8") },
                groupId?.let { "group=" + URLEncoder.encode(it, "UTF-8") }
            ).joinToString("&")
            val url = FrsipRequest.getBaseUrl(context) + "get/sip/account" + if (query.isEmpty()) "" else "?$query"
            requestManager.add(FrsipRequest(requestManager, Request.Method.GET, url, null, { response ->
                if (response.optBoolean("success")) {
                    // Missing or empty fields are passed on as null, since optString returns an
                    // empty string for them.
                    callback.onSuccess(
                        response.optString("id").ifEmpty { null },
                        response.optString("username").ifEmpty { null },
                        response.optString("password").ifEmpty { null })
                } else {
                    callback.onFailure()
                }
            }, { error ->
                Logger.error("fetchAccount failed: %s", error.toString())
                callback.onFailure()
            }))
        }
    }
}
