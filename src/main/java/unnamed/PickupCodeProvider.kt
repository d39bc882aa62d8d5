/*
 * Builds the pickup-prefix URL from the base address and the user's name, then queues a GET
 * request on the shared RequestManager. Each request ends in exactly one callback: onSuccess with
 * a non-empty prefix, or onError.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.android.volley.Request
import com.welsanor.frsiplibrary.network.FrsipRequest
import com.welsanor.frsiplibrary.profile.Profile

/**
 * Asks the PBX for the user's group pickup prefix (the feature code dialled before a group's
 * number to pick up a call ringing there).
 */
class PickupCodeProvider {

    interface Callback {
        fun onError()

        fun onSuccess(prefix: String)
    }

    companion object {
        /**
         * GET get/pickup/prefix?username=…, answered with {"prefix": "*8"}. A failed request or an
         * answer without a prefix goes to onError.
         */
        fun fetch(context: Context, callback: Callback) {
            // The Uri builder encodes the username, so names with spaces or symbols stay inside
            // the query parameter.
            val url = Uri.parse(FrsipRequest.getBaseUrl(context) + "get/pickup/prefix").buildUpon()
                .appendQueryParameter("username", Profile.getUsername(context))
                .build().toString()
            val requestManager = RequestManager.getInstance(context)
            requestManager.add(FrsipRequest(requestManager, Request.Method.GET, url, null,
                { response ->
                    val prefix = response.optString("prefix")
                    // optString gives "" for a missing key, so an answer with no prefix calls
                    // onError, not onSuccess.
                    if (prefix.isEmpty()) callback.onError() else callback.onSuccess(prefix)
                },
                { error ->
                    Logger.error("Pickup prefix not fetched: %s", error.toString())
                    // Every request failure is logged and reported the same way, without the
                    // cause.
                    callback.onError()
                }))
        }
    }
}
