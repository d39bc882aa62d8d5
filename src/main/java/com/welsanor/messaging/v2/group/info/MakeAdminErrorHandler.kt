/*
 * Volley error listener for the promote-to-admin request, which simply delegates to
 * MessagingRequest.ErrorListener bound to the given action and application.
 */
package com.welsanor.messaging.v2.group.info

import android.app.Application
import com.android.volley.VolleyError
import com.welsanor.messaging.network.MessagingRequest

class MakeAdminErrorHandler(
    action: MessagingRequest.MessagingAction,
    application: Application
) : MessagingRequest.ErrorListener(application, action) {
    override fun onErrorResponse(error: VolleyError) {
        super.onErrorResponse(error)
    }
}
