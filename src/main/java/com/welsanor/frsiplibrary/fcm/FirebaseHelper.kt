/*
 * Companion helpers manage Firebase Cloud Messaging: they check Google Play Services, switch
 * auto-init, delete or fetch the registration token and may register it with the backend through
 * ApiClient. Fetching runs fetchPushToken, then the Task listener, then onTokenFetched. On a
 * non-empty token, onTokenFetched turns auto-init back on, may call sendTokenToServer and then
 * reports to the callback. disableFcmAndNotify chains disableFcm into a fetch that does not send
 * the token, so success still ends with auto-init enabled.
 */
package com.welsanor.frsiplibrary.fcm

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import com.welsanor.frsiplibrary.network.ApiClient
import com.welsanor.frsiplibrary.network.ApiClient.ApiCallback
import com.welsanor.frsiplibrary.profile.Profile
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import unnamed.Logger

class FirebaseHelper {
    /**
     * onFailure fires for an unsuccessful delete task or an IOException raised while starting it.
     */
    interface DisableCallback {
        fun onSuccess()
        fun onFailure()
    }

    interface FetchTokenCallback {
        /**
         * When called from onTokenFetched, the token is never null or empty.
         */
        fun onTokenReceived(token: String?)
        fun onFailure()
    }

    companion object {
        /**
         * Checks if the device supports FCM
         *
         * @return true if the device supports FCM, false otherwise.
         */
        @JvmStatic
        fun checkDeviceSupported(context: Context): Boolean {
            // It only delegates to isDeviceSupported.
            return isDeviceSupported(context)
        }

        /**
         * Checks if the device is supported by Google Play Services.
         */
        @JvmStatic
        fun isDeviceSupported(context: Context): Boolean {
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val status = googleApiAvailability.isGooglePlayServicesAvailable(context, 1000000)
            // Any result other than SUCCESS counts as unsupported.
            if (status != ConnectionResult.SUCCESS) {
                Logger.warn("This device is not supported.")
                try {
                    // The package lookup only feeds the log, and both the found and not-found
                    // paths return false.
                    val pInfo: PackageInfo = context.packageManager.getPackageInfo("com.google.android.gms", 0)
                    val version = pInfo.versionCode
                    Logger.debug("GP service apk version is $version")
                } catch (e: PackageManager.NameNotFoundException) {
                    Logger.debug("No GP service found")
                    e.printStackTrace()
                }
                return false
            }
            return true
        }

        /**
         * Disables FCM and reports the outcome to [fetchPushTokenResult].
         */
        @JvmStatic
        fun disableFcmAndNotify(context: Context, fetchPushTokenResult: FetchTokenCallback) {
            // Fetching runs only after the token is deleted, and the token it delivers is not sent
            // to the backend.
            disableFcm(object : DisableCallback {
                override fun onSuccess() {
                    fetchPushToken(context, false, fetchPushTokenResult)
                }

                override fun onFailure() {
                    fetchPushTokenResult.onFailure()
                }
            })
        }

        /**
         * Disables Firebase auto initialize and deletes the InstanceID.
         */
        @JvmStatic
        @JvmOverloads
        fun disableFcm(disableFcmResult: DisableCallback? = null) {
            // Auto-init is switched off at once, before the asynchronous token deletion completes.
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
            Logger.debug("FCM disabled")
            val supervisor = SupervisorJob()
            // The coroutine only starts the delete Task and registers the listener, so the outcome
            // arrives later through that listener.
            CoroutineScope(Dispatchers.Main + supervisor).launch {
                try {
                    FirebaseMessaging.getInstance().deleteToken()
                            .addOnCompleteListener {
                                if (it.isSuccessful) {
                                    Logger.debug("InstanceId deleted")
                                    disableFcmResult?.onSuccess()
                                } else {
                                    Logger.debug("failed disabling FCM. " + it.exception)
                                    disableFcmResult?.onFailure()
                                }
                            }
                } catch (e: IOException) {
                    e.printStackTrace()
                    Logger.debug("failed disabling FCM")
                    disableFcmResult?.onFailure()
                }
            }
        }

        /**
         * Sets to enable auto initialize Firebase
         */
        @JvmStatic
        fun enableFcm() {
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            Logger.debug("FCM enabled")
        }

        @JvmStatic
        fun fetchPushToken(context: Context, sendToBackend: Boolean, callback: FetchTokenCallback?) {
            Logger.debug("fetching FCM token; send to backend = $sendToBackend")
            // The listener receives the finished Task whether it succeeded or failed, and
            // onTokenFetched decides which callback runs.
            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                onTokenFetched(sendToBackend, context, callback, it)
            }
        }

        /**
         * When FCM token is fetched
         *
         * @param sendToBackend true to send to server
         * @param task the token fetch task
         */

        private fun onTokenFetched(sendToBackend: Boolean, context: Context, callback: FetchTokenCallback?, task: Task<String>) {
            // A null or empty result is treated like a failed task.
            if (task.isSuccessful && task.result != null && !TextUtils.isEmpty(task.result)) {
                Logger.debug("fetching successful")
                val token: String = task.result ?: ""
                // A successful fetch always re-enables auto-init, even when it follows disableFcm.
                enableFcm()
                Logger.debug("token fetched = $token")

                //send token to backend
                if (sendToBackend) sendTokenToServer(context, token)

                // The callback runs right after the backend request is started, not after the
                // backend answers.
                callback?.onTokenReceived(token)
            } else {
                Logger.debug("fetching failed. " + task.exception)
                callback?.onFailure()
            }
        }

        /**
         * Posts the token to the backend.
         *
         * @param token to be sent to the backend to enable FCM feature.
         */
        fun sendTokenToServer(context: Context, token: String) {
            Logger.debug("sending token to server. $token")
            // Apart from the token and the user id from Profile, the arguments are fixed. The
            // outcome goes only to SendTokenCallback, so callers are never told whether
            // registration worked.
            ApiClient.registerPushToken(context, Profile.getUserId(context), "", token, true, true, SendTokenCallback())
        }

        /**
         * Both outcomes are only logged, and the failure message is dropped.
         */
        internal class SendTokenCallback : ApiCallback {
            override fun onSuccess() {
                Logger.debug("Send to backend successful.")
            }

            override fun onFailure(message: String) {
                Logger.debug("Send to backend failed.")
            }
        }
    }
}
