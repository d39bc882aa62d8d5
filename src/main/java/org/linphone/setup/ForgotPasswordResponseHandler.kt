/*
 * Turns the server's reply to a forgot-password POST into view-model state: loading is cleared,
 * then the success flag picks between showing the sent-email message with a countdown or passing
 * the error text to handleError.
 */
package org.linphone.setup

import com.welsanor.frsiplibrary.network.FrsipRequest
import welsanor.com.root.R
import org.json.JSONException
import org.json.JSONObject
import unnamed.Logger

class ForgotPasswordResponseHandler(private val model: RootForgotPasswordViewModel, action: FrsipRequest.FrsipAction) : FrsipRequest.ResponseListener(action) {

    override fun onResponse(response: JSONObject) {
        super.onResponse(response)

        // Loading is cleared before parsing, so the spinner stops even when the body is malformed.
        model.loadingState.setValue(false)

        Logger.error("Response: $response")

        try {
            // A missing success key throws JSONException, which is only logged, so successState
            // keeps its earlier value.
            val success: Boolean = response.getBoolean("success")
            if (success) {
                model.message.setValue("An email has been sent to \u2018${model.email}\u2019. Please check your inbox and click the link provided to reset your password.")
                model.successState.setValue(true)
                model.startCountdown()
            } else {
                model.successState.setValue(false)
                val error = response.optString("error")
                Logger.error(error)

                model.handleError(error)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            Logger.error(model.appContext.getString(R.string.password_change_exception))
        }
    }
}
