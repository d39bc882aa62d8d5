/*
 * Gives the conference details body the app's primary colour, which its participant rows also
 * receive.
 */
package unnamed

import com.welsanor.frsipMobile.R

/**
 * The conference details body in the app's primary colour.
 */
class ConferenceRecordingPresenter : ConferenceRecordingProvider() {
    override fun getThemeColorRes(): Int = R.color.colorPrimary
}
