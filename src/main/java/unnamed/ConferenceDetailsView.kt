/*
 * Contracts of the conference details screen: the view gets conference updates as a
 * ConferenceUpdateListener, and separate presenters handle bulk participant actions and invites.
 */
package unnamed

/**
 * The conference details screen as its presenters see it.
 */
interface ConferenceDetailsView : ConferenceUpdateListener {
    /** Hides the join button and the action bar, e.g. while the conference is unknown. */
    fun setActionsHidden(hidden: Boolean)

    /**
     * The view opens the dialog; the number entered there goes to an InvitePresenter.
     */
    fun showInviteDialog()
}

/**
 * Actions on a conference's participants: all of them, or the user's own seat.
 */
interface ActionPresenter {
    fun muteAll()
    fun unmuteAll()
    fun kickAll()
    fun muteSelf()
    fun unmuteSelf()
    fun leaveConference()
}

/**
 * Invites someone into a conference.
 */
interface InvitePresenter {
    /** Has the server call this number into the conference; a blank number is ignored. */
    fun invite(number: String)

    /** Lets the user pick the number from the contacts. */
    fun openContacts()
}

/**
 * Items of a list that can be swiped away or dragged.
 */
interface ItemTouchAdapter {
    fun onItemDismiss(position: Int)
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
}
