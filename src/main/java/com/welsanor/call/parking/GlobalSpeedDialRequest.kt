/*
 * Volley error handler for the global speed dial fetch. It runs the base FrsipRequest.ErrorHandler
 * handling first, then passes the error's text to the optional ArrayCallback.
 */
package com.welsanor.call.parking

import com.android.volley.VolleyError
import com.welsanor.frsiplibrary.network.FrsipRequest
import unnamed.RequestManager

class GlobalSpeedDialRequest(
    queueHolder: RequestManager,
    action: FrsipRequest.FrsipAction,
    private val callback: SpeedDialRepository.ArrayCallback?
) : FrsipRequest.ErrorHandler(queueHolder, action, null) {

    override fun onError(error: VolleyError) {
        super.onError(error)
        callback?.onError(error.toString())
    }
}
