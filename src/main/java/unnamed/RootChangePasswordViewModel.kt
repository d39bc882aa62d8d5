/*
 * The screen writes the three plain fields, calls canSubmit and then submit, and observes the
 * LiveData. submit sets changing; the response listener then clears it and either marks the change
 * done or puts the server's reason under the current password. Subclasses override remoteWipe to
 * ask for the wipe; the base class never does.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.welsanor.frsiplibrary.network.FrsipRequest
import org.json.JSONObject
import welsanor.com.root.R

/**
 * The change-password form: checks the three fields (each wrong one gets its error) and sends
 * the change through {@link PasswordChanger}; tells whether a change is under way and when it
 * succeeded.
 */
open class RootChangePasswordViewModel(private val application: Application) {

    var currentPassword = ""
    var newPassword = ""
    var verifyPassword = ""

    val currentPasswordError = MutableLiveData<String>()
    val newPasswordError = MutableLiveData<String>()
    val verifyPasswordError = MutableLiveData<String>()

    /**
     * Both start false, and passwordChanged is only ever set to true here.
     */
    val changing = MutableLiveData(false)
    val passwordChanged = MutableLiveData(false)

    /**
     * Whether the screen may be left with back.
     */
    var canGoBack = false

    /**
     * Whether the other devices of the account are signed out and wiped along with the change.
     */
    protected open val remoteWipe: Boolean
        get() = false

    /**
     * All fields filled, the new password differs from the current one and is typed twice alike;
     * otherwise the wrong fields get their errors.
     */
    fun canSubmit(): Boolean {
        // Uses a flag instead of early returns, so every wrong field gets its error in one pass.
        var valid = true
        if (currentPassword.isEmpty()) {
            currentPasswordError.value = application.getString(R.string.err_field_required)
            valid = false
        }
        if (newPassword.isEmpty()) {
            newPasswordError.value = application.getString(R.string.err_field_required)
            valid = false
        } else if (newPassword == currentPassword) {
            newPasswordError.value = application.getString(R.string.err_password_same)
            valid = false
        }
        if (verifyPassword.isEmpty()) {
            verifyPasswordError.value = application.getString(R.string.err_field_required)
            valid = false
        } else if (verifyPassword != newPassword) {
            verifyPasswordError.value = application.getString(R.string.err_password_mismatch)
            valid = false
        }
        return valid
    }

    fun submit() {
        // Setting a LiveData value needs the main thread, so submit must be called there.
        changing.value = true
        PasswordChanger.INSTANCE.changePassword(application, currentPassword, newPassword, remoteWipe,
            object : FrsipRequest.ResponseListener(FrsipRequest.FrsipAction.ChangePassword) {
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    changing.value = false
                    if (response.optBoolean("success")) {
                        // Turned off before passwordChanged is raised, so an observer of
                        // passwordChanged already reads the setting as off.
                        AppSettings.setChangePasswordActive(application, false)
                        passwordChanged.value = true
                    } else {
                        // an answer without "success" (also the empty one of a failed request)
                        // is a refusal; the server's reason goes under the current password
                        val error = response.optString("error")
                        // A refusal with no error text changes no field; only changing goes back
                        // to false.
                        if (error.isNotEmpty()) {
                            currentPasswordError.value = error
                        }
                    }
                }
            })
    }
}
