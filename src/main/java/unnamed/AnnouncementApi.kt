/*
 * Builds the history URL from the base URL plus query parameters and queues a GET through the
 * shared RequestManager. The raw JSON answer goes to the listener unchanged. A failure is logged
 * and then reported to the listener with no detail.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.android.volley.Request
import com.welsanor.frsiplibrary.network.FrsipRequest
import org.json.JSONObject

/**
 * The announcements sent to the user, a page at a time.
 */
object AnnouncementApi {
    interface ResponseListener {
        fun onSuccess(response: JSONObject)

        fun onFailure()
    }

    /**
     * Answers {"list": [{id, time, title, content, firstname, lastname, sender, missed}],
     * "count": total}; with missedOnly, only the unread ones.
     */
    @JvmStatic
    fun fetch(context: Context, profileId: String, missedOnly: Boolean, page: Int, offset: Int, pageSize: Int,
              listener: ResponseListener) {
        // For example, profile 1001 with missedOnly true, page 2, offset 40 and pageSize 20 gives
        // the query username=1001&missed=1&page=2&offset=40&limit=20, with the boolean sent as 1
        // or 0.
        val url = Uri.parse(FrsipRequest.getBaseUrl(context) + "get/announcement/history").buildUpon()
            .appendQueryParameter("username", profileId)
            .appendQueryParameter("missed", if (missedOnly) "1" else "0")
            .appendQueryParameter("page", page.toString())
            .appendQueryParameter("offset", offset.toString())
            .appendQueryParameter("limit", pageSize.toString())
            .build().toString()
        val requestManager = RequestManager.getInstance(context)
        requestManager.add(FrsipRequest(requestManager, Request.Method.GET, url, null, { listener.onSuccess(it) }, {
            Logger.error("announcement fetch failed: %s", it.toString())
            listener.onFailure()
        }))
    }

    /**
     * The user has seen the list: the announcement notification goes.
     */
    @JvmStatic
    fun clearNotifications(context: Context) {
        // This cancels only if AnnouncementNotifier.show has run in this process, because cancel
        // relies on the context that show keeps.
        AnnouncementNotifier.cancel()
    }
}
