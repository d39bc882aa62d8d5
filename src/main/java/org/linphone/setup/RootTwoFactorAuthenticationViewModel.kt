/*
 * Holds what the two-factor screen shows and reads back; as an AndroidViewModel it survives a
 * rotation. readIntent copies the pending sign-in out of the screen's extras once; the plain
 * getters hand those values to whoever retries the sign-in with the code. The screen observes the
 * LiveData values for the page state, the email and the send time, and switches the page state
 * with setWrongCodeState and resetOtpPageState.
 */
package org.linphone.setup

import android.app.Application
import android.content.Intent
import android.text.format.DateFormat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welsanor.frsiplibrary.profile.Profile
import unnamed.LoginManager
import java.util.Date

/**
 * State of the two-factor screen: the sign-in the code is for (read from the screen's intent),
 * where and when the code was sent, and whether the last code typed was wrong.
 */
class RootTwoFactorAuthenticationViewModel(application: Application) : AndroidViewModel(application) {

    enum class OtpPageState {
        INITIAL_STATE,
        WRONG_STATE
    }

    /**
     * Starts in INITIAL_STATE, so the screen observes a value straight away.
     */
    private val otpPageState = MutableLiveData(OtpPageState.INITIAL_STATE)
    private val sentTime = MutableLiveData<String>()
    private val email = MutableLiveData<String>()

    /**
     * These stay empty, false or null until readIntent finds extras.
     */
    private var address = ""
    private var username = ""
    private var password = ""
    private var isQrCode = false
    private var registrationId: Long? = null

    /**
     * Takes the sign-in from the extras the login screen put under the activity's keys; the code
     * was sent just before the screen opened.
     */
    fun readIntent(intent: Intent?) {
        // A null intent or one without extras returns early and changes nothing; sentTime is then
        // never set.
        val extras = intent?.extras ?: return
        address = extras.getString(RootTwoFactorAuthenticationActivity.ADDRESS_KEY).orEmpty()
        username = extras.getString(RootTwoFactorAuthenticationActivity.USERNAME_KEY).orEmpty()
        password = extras.getString(RootTwoFactorAuthenticationActivity.PASSWORD_KEY).orEmpty()
        isQrCode = extras.getBoolean(RootTwoFactorAuthenticationActivity.IS_QR_CODE_KEY, false)
        // Going through toString makes a Long, an Int or a digit string all work: "42" gives 42,
        // while "abc" or a missing extra gives null.
        registrationId = extras.get(RootTwoFactorAuthenticationActivity.REGISTRATION_ID_KEY)?.toString()?.toLongOrNull()
        email.value = extras.getString(RootTwoFactorAuthenticationActivity.EMAIL_KEY).orEmpty()
        // The moment readIntent runs, formatted with the device's 12- or 24-hour setting, such as
        // "14:05" or "2:05 PM".
        sentTime.value = DateFormat.getTimeFormat(getApplication()).format(Date())
    }

    fun getOtpPageState(): LiveData<OtpPageState> = otpPageState

    fun getSentTime(): LiveData<String> = sentTime

    fun getEmail(): LiveData<String> = email

    /**
     * The server refused the code.
     */
    fun setWrongCodeState() {
        otpPageState.value = OtpPageState.WRONG_STATE
    }

    /**
     * Back to typing a code after a wrong one.
     */
    fun resetOtpPageState() {
        otpPageState.value = OtpPageState.INITIAL_STATE
    }

    fun getAddress(): String = address

    fun getUsername(): String = username

    fun getPassword(): String = password

    fun getIsQrCode(): Boolean = isQrCode

    /**
     * Derived on every call from isQrCode by LoginManager, not stored.
     */
    fun getLoginMethod(): String = LoginManager.loginMethod(isQrCode)

    /**
     * Read from Profile on every call.
     */
    fun getDeviceId(): String = Profile.getDeviceId(getApplication())

    fun getRegistrationId(): Long? = registrationId

}
