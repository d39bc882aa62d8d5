/*
 * Supplies only the theme colour; everything else comes from ConferenceParticipantsProvider.
 */
package unnamed

import com.welsanor.frsipMobile.R

/**
 * The invite dialog in the app's primary colour.
 */
class DefaultConferenceParticipantsPresenter : ConferenceParticipantsProvider() {
    override fun getThemeColorRes(): Int = R.color.colorPrimary
}
