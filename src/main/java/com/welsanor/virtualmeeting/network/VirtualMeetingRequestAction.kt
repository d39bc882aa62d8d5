/*
 * Lists each meeting API call with its HTTP method and relative path, and builds the
 * path-and-query string a request goes to. Create, update and delete are all sent as POST, and the
 * kind of change is carried in the path.
 */
package com.welsanor.virtualmeeting.network

import android.net.Uri
import com.android.volley.Request

/**
 * The calls of the server's virtual meeting API: the HTTP method and the path below the API root.
 * A meeting's id (or a comma-separated list of ids) follows the path as its last segment.
 */
enum class VirtualMeetingRequestAction(val method: Int, val actionUrl: String) {
    /** The meeting form: the call targets and hosts the user may choose. */
    VIRTUAL_MEET_FORM_VIEW(Request.Method.GET, "get/virtualmeeting/form"),
    VIRTUAL_MEET_CREATE(Request.Method.POST, "post/virtualmeeting"),
    VIRTUAL_MEET_UPDATE(Request.Method.POST, "put/virtualmeeting"),
    VIRTUAL_MEET_GET(Request.Method.GET, "get/virtualmeeting"),
    VIRTUAL_MEET_LIST(Request.Method.GET, "get/virtualmeeting/list"),
    /** Has the server call the meeting's auto-dial-out attendees. */
    VIRTUAL_MEET_AUTO_DIAL_OUT(Request.Method.POST, "post/virtualmeeting/autodialout"),
    VIRTUAL_MEET_DELETE(Request.Method.POST, "delete/virtualmeeting");

    /**
     * The action's path, then "/" and the id when one is given, then the params as the
     * URL-encoded query string in the map's order.
     */
    fun getUrlWithParams(id: String? = null, params: Map<String, String>? = null): String {
        // Commas are left unescaped, so a list of ids stays one segment: "a,b c" becomes
        // "a,b%20c". A null or empty id adds nothing after the path.
        val builder = Uri.parse(if (id.isNullOrEmpty()) actionUrl else "$actionUrl/${Uri.encode(id, ",")}").buildUpon()
        params?.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        return builder.build().toString()
    }
}
