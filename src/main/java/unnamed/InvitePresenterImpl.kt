/*
 * Presenter for one conference's invite screen. It registers itself with the view when created,
 * adds a typed number as a participant through the conference repository, and leaves contact
 * picking to the listener.
 */
package unnamed

import android.content.Context
import com.welsanor.meetMe.data.ConferenceParticipant
import com.welsanor.meetMe.data.source.ConferenceRepository

/**
 * Invites numbers into one conference; the pick from the contacts is left to the listener.
 */
class InvitePresenterImpl(
    context: Context,
    view: ConferenceParticipantsProvider,
    private val conferenceNumber: String,
    private val listener: Listener
) : InvitePresenter {

    interface Listener {
        /** Opens the screen where the user picks the number to invite. */
        fun openInviteScreen()
    }

    /**
     * Takes the application context, so the repository is never given the screen's context.
     */
    private val repository = ConferenceRepository.getInstance(context.applicationContext)

    init {
        view.setPresenter(this)
    }

    override fun invite(number: String) {
        // A blank number such as "  " is logged and dropped, and nothing reaches the repository.
        if (number.isBlank()) {
            Logger.warn("no number to invite into conference $conferenceNumber")
            return
        }
        // The invited number goes in callerIDNum, and usernum stays empty.
        repository.addParticipant(conferenceNumber, ConferenceParticipant(usernum = "", callerIDNum = number))
    }

    override fun openContacts() {
        listener.openInviteScreen()
    }
}
