/*
 * Reads the call waiting setting from the user settings response and gives it to the callback
 * twice: first the on/off value alone, then the same value with the priority. Failures are only
 * logged, so the caller hears nothing when the request fails or when the response lacks
 * "call_waiting".
 */
package com.welsanor.settings.network.http

import android.content.Context
import org.json.JSONObject
import unnamed.Logger

/**
 * The user's call waiting setting as the server keeps it with the user's settings: on or off, and
 * the priority waiting calls get.
 */
class CallWaitingClient {

    interface Callback {
        /** The server's on/off setting, to keep on the device. */
        fun onCallWaitingChanged(onOff: Boolean)

        fun onResult(onOff: Boolean, priority: String)
    }

    companion object {
        /**
         * Reads the setting; nothing is told when the server does not answer.
         */
        fun fetch(context: Context, callback: Callback) {
            SettingsRequest.send(context, SettingsRequest.SettingsAction.GetUserSettings, null, null,
                object : SettingsRequest.ResponseCallback {
                    override fun onResponse(response: JSONObject) {
                        if (!response.has("call_waiting")) {
                            return
                        }
                        // The flag may arrive as the string "1" or as a boolean, and optBoolean
                        // alone does not read "1" as true. For example, "1" and true give on,
                        // while "0", false or "yes" give off.
                        val onOff = "1" == response.optString("call_waiting") || response.optBoolean("call_waiting", false)
                        callback.onCallWaitingChanged(onOff)
                        // onCallWaitingChanged always runs before onResult; a missing priority is
                        // passed as "".
                        callback.onResult(onOff, response.optString("call_waiting_priority", ""))
                    }

                    override fun onFailure(forbidden: Boolean, errorMsg: String) {
                        Logger.info("Call waiting setting not read: %s", errorMsg)
                    }
                })
        }
    }
}
