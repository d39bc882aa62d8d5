/*
 * Backs the forgot-password form: it holds the host, username and email the screen fills in,
 * validates them, posts a reset request, and exposes per-field errors, loading, success, a message
 * and a countdown as LiveData. ForgotPasswordResponseHandler feeds the reply back through
 * handleError and startCountdown. validateInputs should run before forgotPasswordRequest, which
 * itself checks nothing.
 */
package org.linphone.setup

import android.app.Application
import android.os.CountDownTimer
import android.util.Patterns
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import com.android.volley.Request
import com.welsanor.frsiplibrary.network.FrsipRequest
import com.welsanor.messaging.common.Messaging
import welsanor.com.root.R
import kotlinx.coroutines.launch
import unnamed.BaseViewModel
import unnamed.Logger
import unnamed.RequestManager
import androidx.lifecycle.MutableLiveData

class RootForgotPasswordViewModel(context: Application) : BaseViewModel() {

    companion object

    val appContext = context

    var serverHost: String = ""
    var username: String = ""
    var email: String = ""

    var serverError = MutableLiveData<String?>()
    var usernameError = MutableLiveData<String?>()
    var emailError = MutableLiveData<String?>()

    val loadingState = MutableLiveData<Boolean>()
    val successState = MutableLiveData<Boolean?>(false)

    var message = MutableLiveData<String>()

    var timerFinished = false
        private set
    var countdownSeconds = MutableLiveData<Long>()
    /**
     * Runs 61 seconds with one-second ticks and posts remaining milliseconds, not seconds, so
     * observers see values near 61000, 60000 and so on, then 0 from onFinish.
     */
    private var countDownTimer: CountDownTimer = object : CountDownTimer(61000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            countdownSeconds.setValue(millisUntilFinished)
        }

        override fun onFinish() {
            countdownSeconds.setValue(0L)
            timerFinished = true
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Invoking onFinish directly resets the countdown to 0 and marks it finished.
        countDownTimer.onFinish()
    }

    fun startCountdown() {
        // Reset first so timerFinished stays false until this run's onFinish.
        timerFinished = false
        countDownTimer.start()
    }

    /**
     * Checks fields in order and returns at the first failure, so one call sets at most one error;
     * a host of " ab " trims to length 2 and fails before the username is looked at.
     */
    fun validateInputs(): Boolean {
        if (serverHost.isEmpty()) {
            serverError.setValue(appContext.getString(R.string.err_field_required))
            return false
        }

        if (serverHost.trim().length < 3) {
            serverError.setValue(appContext.getString(R.string.err_field_required))
            return false
        }

        if (username.isEmpty()) {
            usernameError.setValue(appContext.getString(R.string.err_field_required))
            return false
        }

        if (email.isEmpty()) {
            emailError.setValue(appContext.getString(R.string.err_field_required))
            return false
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailError.setValue(appContext.getString(R.string.invalid_email))
            return false
        }

        return true
    }

    fun forgotPasswordRequest() {
        viewModelScope.launch {
            // viewModelScope runs on the main thread, which setValue requires.
            loadingState.setValue(true)

            Logger.info("** Call Forgot Password API **")

            val params: MutableMap<String, String> = HashMap()
            params["username"] = username.trim()
            params["email"] = email.trim()

            val url = " https://${serverHost.trim()}/tools/resetAclPassword.php"

            Logger.info("url : $url")

            val queue = RequestManager.getInstance(appContext)
            val request = FrsipRequest(queue, Request.Method.POST, url, params,
                ForgotPasswordResponseHandler(
                    this@RootForgotPasswordViewModel,
                    FrsipRequest.FrsipAction.ForgotPassword
                )
            ) { error ->
                loadingState.setValue(false)
                // Loading was already cleared above; a null error message is only logged and shows
                // nothing to the user.
                Logger.error("Volley Error : %s", error.message)
                error.message?.let { handleError(it) }
            }

            queue.addRequest(request)
            Messaging.getInstance().setRequestManager(queue)
        }
    }

    /**
     * Matches the text case-insensitively by substring: both account messages set the same
     * invalid-ID error on username and email, a host lookup failure marks the server field, and
     * anything else appears as a short Toast.
     */
    fun handleError(message: String) {
        if (message.contains("invalid user ID and E-mail address", true)) {
            val error = appContext.getString(R.string.err_invalid_uid_email)
            usernameError.setValue(error)
            emailError.setValue(error)
        } else if (message.contains("User does not enter the E-mail address, please contact the administrator!", true)) {
            val error = appContext.getString(R.string.err_invalid_uid_email)
            emailError.setValue(error)
            usernameError.setValue(error)
        } else if (message.contains("UnknownHostException", true)) {
            serverError.setValue(appContext.getString(R.string.err_invalid_server))
        } else {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
        }
    }
}
