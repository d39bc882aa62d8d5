/*
 * Drives the change-PIN form of one conference. The view receives this presenter at construction.
 * changePassword validates the four fields, marks mismatched confirmations, and only then passes
 * both new PINs to the conference repository.
 */
package unnamed

import android.content.Context
import com.welsanor.meetMe.R
import com.welsanor.meetMe.data.source.ConferenceRepository

/**
 * Sets new admin and user PINs of one conference, once both are given twice alike.
 */
class ChangePasswordPresenter(
    context: Context,
    view: PasswordChangeListener,
    private val conferenceNumber: String
) {
    /**
     * Only the application context is kept, so the presenter holds no reference to the context it
     * was given.
     */
    private val appContext = context.applicationContext
    private val repository = ConferenceRepository.getInstance(appContext)

    init {
        view.setPresenter(this)
    }

    fun start() {
        Logger.debug("changing the PINs of conference $conferenceNumber")
    }

    /**
     * Checks every field (each shows its own error) and, when all are filled and each new PIN
     * equals its confirmation, sends the PINs. Returns whether they were sent.
     */
    fun changePassword(adminNew: PasswordField, adminConfirm: PasswordField,
                       userNew: PasswordField, userConfirm: PasswordField): Boolean {
        // The non-short-circuit and runs all four validate calls, so every empty field shows its
        // error, not just the first.
        val filled = adminNew.validate() and adminConfirm.validate() and userNew.validate() and userConfirm.validate()
        if (!filled) {
            return false
        }
        val mismatch = appContext.getString(R.string.meetme_password_mismatch)
        // Both pairs are compared before returning, so two mismatches show two errors at once.
        val adminMatches = adminNew.text == adminConfirm.text
        if (!adminMatches) {
            adminConfirm.showError(mismatch)
        }
        val userMatches = userNew.text == userConfirm.text
        if (!userMatches) {
            userConfirm.showError(mismatch)
        }
        if (!adminMatches || !userMatches) {
            return false
        }
        repository.createConference(conferenceNumber, adminNew.text, userNew.text)
        return true
    }
}
