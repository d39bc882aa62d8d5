/*
 * Attaches the ChangePasswordPresenter to the view that it drives.
 */
package unnamed

/**
 * A view that lets the user change a conference's PINs.
 */
interface PasswordChangeListener {
    fun setPresenter(presenter: ChangePasswordPresenter)
}
