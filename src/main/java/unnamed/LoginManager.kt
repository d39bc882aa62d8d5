/*
 * Drives sign-in against the HTTPS API in one or two steps. login posts the credentials to the
 * login path; the JSON answer either refuses, asks for a one-time code, or signs in.
 * validateTwoFactorOtp posts the same fields plus registrationId and the code to the OTP path.
 * Both go through send, which first saves the typed server as the API address. Both pass success
 * to onSignedIn, which stores credentials, domain, token, version, the user's name and the feature
 * flags before the listener hears it. Each request ends in exactly one listener call.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Base64
import com.android.volley.Request
import com.android.volley.VolleyError
import com.welsanor.frsiplibrary.network.FrsipRequest
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.common.Messaging
import org.json.JSONObject
import welsanor.com.root.R

/**
 * Signs in to the server's HTTPS API: sends the username and password (and, when the server asks
 * for it, the one-time code mailed to the user) and, once signed in, keeps what the server
 * answered in the profile: the SIP account, the SIP server's address, the app token and the
 * server's version.
 */
object LoginManager {

    /**
     * The values sent as the "method" field; loginMethod picks one from the QR flag.
     */
    const val METHOD_PASSWORD = "password"
    const val METHOD_QR_CODE = "qrcode"

    /**
     * Relative paths, appended to FrsipRequest.getBaseUrl in send.
     */
    private const val LOGIN_PATH = "post/auth/login"
    private const val OTP_PATH = "post/auth/otp"

    /**
     * Told how a sign-in ended: signed in, a one-time code is needed, or refused.
     */
    interface TwoFactorListener {
        /**
         * The SIP username, SIP password and SIP server address from onSignedIn, each falling back
         * to what the user typed.
         */
        fun onLoginSuccess(sipUsername: String?, sipPassword: String?, addressResult: String?)

        /**
         * username and password are what the user typed, to be sent again with the code;
         * expiryTime and sentTime are null when the server omits them or sends them empty, and
         * registrationId is null when absent.
         */
        fun onTwoFactorRequired(
            sipUsername: String?,
            sipPassword: String?,
            email: String?,
            isQrCode: Boolean,
            expiryTime: String?,
            sentTime: String?,
            registrationId: Long?
        )

        fun onLoginError(errorMsg: String?)
    }

    /**
     * Told how the check of a one-time code ended.
     */
    interface OtpListener {
        fun onLoginSuccess(sipUsername: String, sipPassword: String, addressResult: String)

        fun onLoginError(errorMsg: String)

        fun onOtpInvalid()
    }

    @JvmStatic
    fun loginMethod(isQrCode: Boolean): String = if (isQrCode) METHOD_QR_CODE else METHOD_PASSWORD

    @JvmStatic
    fun login(
        context: Context, address: String, username: String, password: String, isQrCode: Boolean,
        loginMethod: String, deviceId: String, listener: TwoFactorListener
    ) {
        val params = baseParams(username, password, loginMethod, deviceId)
        send(context, address, LOGIN_PATH, params, { response ->
            when {
                // Checked in this order: a false success wins over twoFactor, so a refused answer
                // never asks for a code, while success without twoFactor signs in.
                !response.optBoolean("success") -> listener.onLoginError(errorOf(context, response))
                // optLong gives 0 for a registrationId that isn't a number, so has() is what
                // separates absent (null) from present.
                response.optBoolean("twoFactor") -> listener.onTwoFactorRequired(
                    username, password, response.optString("email"), isQrCode,
                    response.optString("expiryTime").ifEmpty { null },
                    response.optString("sentTime").ifEmpty { null },
                    if (response.has("registrationId")) response.optLong("registrationId") else null
                )
                else -> {
                    // signedIn holds sipUsername, sipPassword and sipAddress, in that order.
                    val signedIn = onSignedIn(context, address, username, password, response)
                    listener.onLoginSuccess(signedIn[0], signedIn[1], signedIn[2])
                }
            }
        }, { error -> listener.onLoginError(errorOf(context, error)) })
    }

    /**
     * Sends the one-time code of the sign-in registrationId names.
     */
    @JvmStatic
    fun validateTwoFactorOtp(
        context: Context, address: String, username: String, password: String, isQrCode: Boolean,
        loginMethod: String, deviceId: String, registrationId: Long?, otp: String, listener: OtpListener
    ) {
        val params = baseParams(username, password, loginMethod, deviceId)
        // A missing registrationId is sent as an empty string; the field is always present.
        params["registrationId"] = registrationId?.toString() ?: ""
        params["otp"] = otp
        send(context, address, OTP_PATH, params, { response ->
            when {
                // Here success is checked first and invalidOtp second, so a wrong code goes to
                // onOtpInvalid and any other failure to onLoginError.
                response.optBoolean("success") -> {
                    val signedIn = onSignedIn(context, address, username, password, response)
                    listener.onLoginSuccess(signedIn[0], signedIn[1], signedIn[2])
                }
                response.optBoolean("invalidOtp") -> listener.onOtpInvalid()
                else -> listener.onLoginError(errorOf(context, response))
            }
        }, { error -> listener.onLoginError(errorOf(context, error)) })
    }

    /**
     * The login a QR code carries, as JSON text (username, password, server). The code holds the
     * JSON either as it is or Base64-encoded.
     */
    @JvmStatic
    fun decryptQrCode(data: String): String {
        // Trimmed first so leading whitespace doesn't hide the opening brace from the check below.
        val text = data.trim()
        if (text.startsWith("{")) {
            return text
        }
        // Anything not starting with a brace is taken as Base64 with DEFAULT flags; input that
        // isn't valid Base64 makes Base64.decode throw IllegalArgumentException to the caller, and
        // the decoded text is not checked to be JSON.
        return String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8)
    }

    /**
     * hashMapOf gives a mutable map, so validateTwoFactorOtp can add its two fields.
     */
    private fun baseParams(username: String, password: String, loginMethod: String, deviceId: String) =
        hashMapOf("username" to username, "password" to password, "method" to loginMethod, "uuid" to deviceId)

    private fun send(
        context: Context, address: String, path: String, params: Map<String, String>,
        onResponse: (JSONObject) -> Unit, onError: (VolleyError) -> Unit
    ) {
        // The server typed on the login screen is where the API is from now on.
        RequestManager.setHttpsAddress(context, address)
        val requestManager = RequestManager.getInstance(context)
        // Built after setHttpsAddress, so getBaseUrl already reflects the typed server; the paths
        // have no leading slash, so the base URL must end with one.
        val url = FrsipRequest.getBaseUrl(context) + path
        // Only the URL and the username are logged; the params, which hold the password, are not.
        Logger.debug("Login request: $url as ${params["username"]}")
        requestManager.add(FrsipRequest(requestManager, Request.Method.POST, url, params, { onResponse(it) }, { onError(it) }))
    }

    /**
     * Keeps the signed-in user and what the server gave; returns the SIP username, password and
     * server address.
     */
    private fun onSignedIn(context: Context, address: String, username: String, password: String, response: JSONObject): Array<String> {
        // Each SIP value falls back to the typed one when the server sends none or an empty
        // string; with no sipUsername, for example, the login username is used for SIP too.
        val sipUsername = response.optString("sipUsername").ifEmpty { username }
        val sipPassword = response.optString("sipPassword").ifEmpty { password }
        val sipAddress = response.optString("address").ifEmpty { address }
        // The profile keeps the typed credentials and server, not the SIP ones.
        Profile.setUsername(context, username)
        Profile.setPassword(context, password)
        Profile.setServer(context, address)
        // The SIP and chat domain is the one the server names; without one, the typed server's host.
        val domain = response.optString("domain").ifEmpty { Uri.parse(address).host ?: address }
        Profile.setDomain(context, domain)
        Profile.setServerAddress(context, sipAddress)
        Profile.setServerDomain(context, domain)
        // A missing token leaves whatever token RequestManager already holds; a missing version
        // likewise leaves the stored one.
        val token = response.optString("token")
        if (token.isNotEmpty()) {
            RequestManager.getInstance(context).setAppToken(token)
        }
        val version = response.optString("version")
        if (version.isNotEmpty()) {
            AppSettings.setLastLoginServerVersion(context, version)
        }
        // The user's name as the server knows it, which the settings header shows over the number.
        Messaging.getInstance().getUserDirectory().update(mapOf(username to mapOf(
            "firstName" to response.optString("firstName"), "lastName" to response.optString("lastName"))))
        // Runs after the profile is filled and before the listener hears of success.
        storeServerSettings(context, response)
        Logger.info("Signed in as %s on %s", username, sipAddress)
        return arrayOf(sipUsername, sipPassword, sipAddress)
    }

    /**
     * Keeps the features the server states for the user: the numbering plan over HTTP, call
     * parking with its spot range, message archiving, meet-me conferences and password changes
     * (supported, forced, days a password lasts and when it was last changed). Licences are not
     * among them.
     */
    private fun storeServerSettings(context: Context, response: JSONObject) {
        // The one numberingPlan flag feeds two settings with the same value.
        val numberingPlan = response.optBoolean("numberingPlan")
        AppSettings.setHttpNumberingPlanEnabled(context, numberingPlan)
        AppSettings.setHttpNumberingPlan(context, numberingPlan)
        AppSettings.setCallParkingEnabled(context, response.optBoolean("callParking"))
        AppSettings.setMessageArchiveEnabled(context, response.optBoolean("messageArchive"))
        AppSettings.setMeetMeConferenceEnabled(context, response.optBoolean("meetMe"))
        val changePassword = response.optBoolean("changePassword")
        AppSettings.setChangePasswordActive(context, changePassword)
        // apply writes in the background; missing parking bounds are stored as -1, and missing
        // password fields as false or as empty strings.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("parkingSpotStart", response.optLong("parkingSpotStart", -1))
            .putLong("parkingSpotEnd", response.optLong("parkingSpotEnd", -1))
            .putBoolean("SupportChangePassword", changePassword)
            .putBoolean("ForceResetPassword", response.optBoolean("forceResetPassword"))
            .putString("PasswordExpiresInDays", response.optString("passwordExpiresInDays"))
            .putString("lastPasswordChange", response.optString("lastPasswordChange"))
            .apply()
    }

    /**
     * The server's own error text when it sends one, else the generic refusal string.
     */
    private fun errorOf(context: Context, response: JSONObject): String =
        response.optString("error").ifEmpty { context.getString(R.string.login_refused) }

    /**
     * No networkResponse means no HTTP answer came back (timeout or no connection), shown as
     * unreachable; any HTTP error status is shown as refused.
     */
    private fun errorOf(context: Context, error: VolleyError): String {
        Logger.error("Login request failed: %s", error.toString())
        return if (error.networkResponse == null) context.getString(R.string.login_server_unreachable)
        else context.getString(R.string.login_refused)
    }
}
