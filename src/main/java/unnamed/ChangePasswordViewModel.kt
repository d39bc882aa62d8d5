/*
 * Adds a remote-wipe choice to the shared change-password view model. The wipe is requested only
 * when the server supports it and the user has also chosen it.
 */
package unnamed

import android.app.Application

/**
 * The change-password form of the settings, which can also sign out and wipe the account's other
 * devices (on servers that know remote wipe: 5.3 and later).
 */
class ChangePasswordViewModel(application: Application) : RootChangePasswordViewModel(application) {

    val changingPassword get() = changing

    /**
     * Read once, when the view model is created.
     */
    val isRemoteWipeRequired = AppSettings.isServerVersionAtLeast53(application)

    var isRemoteWipe = false

    /**
     * Set once the screen acted on a successful change.
     */
    var passwordChangeHandled = false

    override val remoteWipe: Boolean
        get() = isRemoteWipeRequired && isRemoteWipe
}
