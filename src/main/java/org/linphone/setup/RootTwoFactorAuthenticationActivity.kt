/*
 * Collects a two-factor one-time code after a login attempt, checks it through LoginManager and
 * hands the resulting SIP credentials back to the caller as an activity result. onCreate binds the
 * views, gets the view model, starts a 60-second countdown, loads the launching Intent into the
 * view model and observes its page-state and sent-time LiveData. A background CountdownThread
 * shares an IntRef counter with the UI thread under a lock; when the counter runs out, the timer
 * text turns into a retry control that repeats the login and restarts the countdown. A wrong code
 * moves the page to WRONG_STATE, and a tap on the code field returns it to INITIAL_STATE.
 */
package org.linphone.setup

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModelProviders

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity

import welsanor.com.root.R

import kotlin.jvm.internal.Ref

import org.linphone.RootApplication

import unnamed.AppSettings
import androidx.core.content.ContextCompat
import unnamed.FeatureFlags2
import unnamed.LoginManager
import unnamed.Logger
import unnamed.RequestManager

/**
 * Open so that subclasses can supply their own layout through getLayoutResId and their own status
 * bar color through getStatusBarColor.
 */
open class RootTwoFactorAuthenticationActivity : FrsipBaseActivity() {

    lateinit var viewModel:RootTwoFactorAuthenticationViewModel
    companion object CompanionObject {
        const val ADDRESS_KEY = "address"
        const val USERNAME_KEY = "username"
        const val PASSWORD_KEY = "password"
        const val IS_QR_CODE_KEY = "isQrCode"
        const val REGISTRATION_ID_KEY = "registrationId"
        const val EMAIL_KEY = "email"
        const val EXPIRY_TIME_KEY = "expiryTime"
        const val FINAL_USERNAME_KEY = "finalUsername"
        const val SIP_USERNAME_KEY = "sipUsername"
        const val SIP_PASSWORD_KEY = "sipPassword"
        const val ADDRESS_RESULT_KEY = "addressResult"

        @JvmStatic
        fun getAddressKey()  : String { return ADDRESS_KEY }

        fun getAddressResultKey() : String { return ADDRESS_RESULT_KEY }

        @JvmStatic
        fun getEmailKey() : String { return EMAIL_KEY }

        @JvmStatic
        fun getExpiryTimeKey() : String { return EXPIRY_TIME_KEY }

        fun getFinalUsernameKey() : String { return FINAL_USERNAME_KEY }

        @JvmStatic
        fun getIsQrCodeKey() : String { return IS_QR_CODE_KEY }

        @JvmStatic
        fun getPasswordKey() : String { return PASSWORD_KEY }

        @JvmStatic
        fun getRegistrationIdKey() : String { return REGISTRATION_ID_KEY }

        fun getSipPasswordKey() : String { return SIP_PASSWORD_KEY }

        fun getSipUsernameKey() : String { return SIP_USERNAME_KEY }

        @JvmStatic
        fun getUsernameKey() : String { return USERNAME_KEY }
    }
    @LayoutRes
    override fun getLayoutResId(): Int {
        return R.layout.activity_generic_two_factor_authentication
    }

    /**
     * Fetches the drawable again on every call. The cast throws ClassCastException if the resource
     * is not an animation drawable.
     */
    private fun showLoading(show: Boolean, text: String) {
        val progress = ContextCompat.getDrawable(this, R.drawable.black_spining_progress_indicator)
        // cast the resource into animation drawable
        val frameAnimation = progress as AnimationDrawable
        if (show) {
            mRelativeLayoutLoading.visibility = View.VISIBLE
            loadingText.text = text
            spinningWheelHolder.setImageDrawable(frameAnimation)
            // start the animation
            frameAnimation.start()
        } else {
            mRelativeLayoutLoading.visibility = View.GONE
            frameAnimation.stop()
            spinningWheelHolder.setImageDrawable(null)
        }
    }

    /**
     * States other than these two change no colors but still hide the loading overlay. WRONG_STATE
     * disables the verify button, so the user has to tap the code field to enable it again.
     */
    private fun updateOtpPageState(state: RootTwoFactorAuthenticationViewModel.OtpPageState) {
        if (state == RootTwoFactorAuthenticationViewModel.OtpPageState.INITIAL_STATE) {
            editTextTwoFACode.setTextColor(Color.BLACK)
            twoFAVerifyButton.background = ContextCompat.getDrawable(this, R.drawable.new_login_sign_in_bg)
            twoFAVerifyButton.text = getString(R.string.verify)
            twoFAVerifyButton.isEnabled = true
        } else if (state == RootTwoFactorAuthenticationViewModel.OtpPageState.WRONG_STATE) {
            editTextTwoFACode.setTextColor(ContextCompat.getColor(this, R.color.two_fa_page_wrong_state_color))
            twoFAVerifyButton.setBackgroundColor(ContextCompat.getColor(this, R.color.two_fa_page_wrong_state_color))
            twoFAVerifyButton.text = getString(R.string.wrong_code)
            twoFAVerifyButton.isEnabled = false
        }
        showLoading(false, "")
    }

    /**
     * Every callback is a no-op, so a resend request started from the retry control cannot change
     * the screen whatever its outcome.
     */
    private class EmptyLoginListener : LoginManager.TwoFactorListener {
        override fun onLoginSuccess(sipUsername: String?, sipPassword: String?, addressResult: String?) {
            //Nothing to do
        }

        override fun onTwoFactorRequired(
            sipUsername: String?,
            sipPassword: String?,
            email: String?,
            isQrCode: Boolean,
            expiryTime: String?,
            sentTime: String?,
            registrationId: Long?

        ) {
            // Nothing to do
        }

        override fun onLoginError(errorMsg: String?) {
            //Nothing to do
        }

    }

    /**
     * Listener that ignores every login callback, used when a new code is requested.
     */

    private fun createEmptyListener() : LoginManager.TwoFactorListener {
        return EmptyLoginListener()
    }

    /**
     * Creates a callback that will be passed as a parameter to the validateTwoFactorOtp static method.
     */
    private fun createLoginCallback(finalUsername : String) : LoginManager.OtpListener {
        // Success runs initEventDispatcher and FeatureFlags2.onLoginSucceeded before returning
        // RESULT_OK with the credentials and the captured finalUsername, and then closes the
        // screen.
        return object : LoginManager.OtpListener {
            override fun onLoginSuccess(sipUsername: String, sipPassword: String, addressResult: String) {
                Logger.debug("SUCCESSFUL LOGIN ADDRESS = $addressResult")

                (application as RootApplication).initEventDispatcher()
                showLoading(false, "")
                FeatureFlags2.onLoginSucceeded()
                val data = Intent()
                data.putExtra(FINAL_USERNAME_KEY, finalUsername)
                data.putExtra(SIP_USERNAME_KEY, sipUsername)
                data.putExtra(SIP_PASSWORD_KEY, sipPassword)
                data.putExtra(ADDRESS_RESULT_KEY, addressResult)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
            /**
             * Hides the overlay but leaves the page state and the entered code as they are, so the
             * user can submit again.
             */
            override fun onLoginError(errorMsg: String) {
                    showLoading(false, "")
                    Logger.info("Login onFailure errorMsg: %s", errorMsg)
            }
            /**
             * Nothing here hides the overlay. It is cleared only when the page-state observer runs
             * updateOtpPageState, which calls showLoading(false, "").
             */
            override fun onOtpInvalid() {
                viewModel.setWrongCodeState()
            }
        }

    }

    open fun getStatusBarColor() : Int {
        return R.color.colorPrimaryDark
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutId = getLayoutResId()
        // A layout id of 0 from an override falls back to the generic two-factor layout.
        setContentView(if (layoutId == 0) R.layout.activity_generic_two_factor_authentication else layoutId)
        editTextTwoFACode = findViewById(R.id.etTwoFACode)
        backButton = findViewById(R.id.btnBack)
        twoFAVerifyButton = findViewById(R.id.btnVerifyTwoFACode)
        timerTextView = findViewById(R.id.tvTimer)
        mRelativeLayoutLoading = findViewById(R.id.loading_view)
        loadingText = findViewById(R.id.loading_text)
        spinningWheelHolder = findViewById(R.id.spinner)
        verificationTimeTextView = findViewById(R.id.tvVerificationCodeSent)
        viewModel = ViewModelProviders.of(this).get(RootTwoFactorAuthenticationViewModel::class.java)

        // This must come after the findViewById calls, because startCountdown disables
        // timerTextView.
        startCountdown()

        viewModel.readIntent(intent)

        // The !! throws a NullPointerException if the LiveData ever emits null.
        viewModel.getOtpPageState().observe(this) { state ->
            this@RootTwoFactorAuthenticationActivity.updateOtpPageState(state!!)
        }

        // Reads the current email value when the sent time changes. A later change to the email
        // alone does not refresh this text.
        viewModel.getSentTime().observe(this) { sentTime ->
            verificationTimeTextView.text = this.getString(R.string.verification_code_has_been_sent_to, sentTime, viewModel.getEmail().value)
        }

        val color = this.getStatusBarColor()

        // A color of 0 leaves the status bar untouched.
        if (color != 0) {
            AppSettings.setStatusBarColor(this, color)
        }

        backButton.setOnClickListener{
            onBackPressed()
        }

        twoFAVerifyButton.setOnClickListener {
            submitOtp()
        }

        // In WRONG_STATE, a tap clears the wrong code and resets the state, which re-enables the
        // verify button through the observer.
        editTextTwoFACode.setOnClickListener {
            if (this.viewModel.getOtpPageState().value == RootTwoFactorAuthenticationViewModel.OtpPageState.WRONG_STATE) {
                editTextTwoFACode.text.clear()
                viewModel.resetOtpPageState()
            }
        }

        // The timer view is disabled during the countdown, so this listener fires only after
        // enableRetry has turned it into a retry control.
        timerTextView.setOnClickListener {
            Logger.info( "Retry Clicked")
            // Repeats the original login with the credentials stored in the view model so that a
            // new code is sent. The empty listener discards the result.
            LoginManager.login(
                this@RootTwoFactorAuthenticationActivity,
                viewModel.getAddress(),
                viewModel.getUsername(),
                viewModel.getPassword(),
                viewModel.getIsQrCode(),
                viewModel.getLoginMethod(),
                viewModel.getDeviceId(),
                createEmptyListener()
            )
            // Starts a new thread with a fresh counter. The old thread has already left its loop,
            // since retry is enabled only after the loop ends.
            startCountdown()
        }
    }

    lateinit var editTextTwoFACode: EditText
    lateinit var backButton: ImageButton
    lateinit var twoFAVerifyButton: Button
    lateinit var timerTextView: TextView
    lateinit var mRelativeLayoutLoading: RelativeLayout
    lateinit var loadingText: TextView
    lateinit var spinningWheelHolder: ImageView
    lateinit var verificationTimeTextView: TextView

    /**
     * This inner class will run in the background and will
     * keep on updating the timer text view once a second until the countdown reaches zero.
     */
    private class CountdownThread internal constructor(private val ref: Ref.IntRef, private val activity: RootTwoFactorAuthenticationActivity) : Thread() {

        /**
         * The check runs under the lock, but the decrement is posted to the UI thread, so the loop
         * can see a stale value and post one extra update. The > 0 guard in updateTimerText
         * absorbs it. Starting at 60, the displayed values run from 59 down to 0 over about a
         * minute, and then retry is enabled.
         */
        override fun run() {
            try {
                while (synchronized(ref) { ref.element > 0 }) {
                    activity.runOnUiThread { updateTimerText(activity, ref) }
                    sleep(1000)
                }
                activity.runOnUiThread { enableRetry(activity) }
            } catch (e: InterruptedException) {
                Logger.info("Timer Thread Interrupted: " + e.message)
            }

        }

        companion object {

            /**
             * Runs on the UI thread. It holds the same lock as the loop check, so the read and the
             * decrement cannot interleave with it.
             */
            private fun updateTimerText(activity: RootTwoFactorAuthenticationActivity, ref: Ref.IntRef) {
                synchronized(ref) {
                    if (ref.element > 0) {
                        // Pre-decrement: when the counter holds 60, the text shows 59.
                        activity.timerTextView.text = activity.getString(R.string.time_placeholder, --ref.element)
                    }
                }
            }

            /**
             * Enabling the view lets its click listener from onCreate respond, which turns the
             * timer into the resend control.
             */
            private fun enableRetry(activity: RootTwoFactorAuthenticationActivity) {
                activity.timerTextView.isEnabled = true
                activity.timerTextView.setText(R.string.retry)
            }
        }
    }

    /**
     * Starts the CountdownThread above.
     */
    private fun startCountdown() {
        val ref = Ref.IntRef()
        // Countdown length in seconds, one decrement per second of sleep.
        ref.element = 60

        // Disabled while counting, so a resend cannot be requested before the countdown ends.
        timerTextView.isEnabled = false

        val countdownThread = CountdownThread(ref, this)
        countdownThread.start()

    }

    private fun submitOtp() {

        // Cancels pending RequestManager requests before starting a new validation.
        RequestManager.getInstance(baseContext).cancelAllRequests()

        // Show loading state.
        val loadingText = baseContext.getString(R.string.checking_otp)

        // The overlay appears before the empty check, so an empty field just flashes it and
        // nothing is sent.
        showLoading(true, loadingText)
        val otp = editTextTwoFACode.text.toString()

        // Captures the current username, which is returned as FINAL_USERNAME_KEY on success.
        val loginCallback = createLoginCallback(viewModel.getUsername())

        if (otp.isEmpty()) {
            showLoading(false, "")
            return
        }

        // Sends the code with the stored credentials, login method, device id and registration id.
        // Its outcome reaches loginCallback.
        LoginManager.validateTwoFactorOtp(
            baseContext,
            viewModel.getAddress(),
            viewModel.getUsername(),
            viewModel.getPassword(),
            viewModel.getIsQrCode(),
            viewModel.getLoginMethod(),
            viewModel.getDeviceId(),
            viewModel.getRegistrationId(),
            otp,
            loginCallback
        )
    }
}
