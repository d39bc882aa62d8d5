/*
 * Listener types around the conference repository: a common base, one kind for whole-list changes
 * and one for single-conference changes. RefreshListener and ParticipantsListener declare no
 * methods.
 */
package unnamed

/**
 * Something that listens to the conference repository; see the two kinds below.
 */
interface ConferenceListener

/**
 * Told the whole conference list, sorted by number, whenever it changed (or a refresh ended).
 */
interface ConferenceListListener : ConferenceListener {
    fun onConferenceListChanged(conferences: ArrayList<Conference>)
}

/**
 * Told when one conference changed: its lock state or its participants.
 */
interface ConferenceUpdateListener : ConferenceListener {
    /**
     * ConferenceDetailsView extends this, so the details screen gets these calls.
     */
    fun onConferenceUpdated(conference: Conference)
}

/**
 * Handed to a conference refresh by its caller; the outcome reaches the list listeners.
 */
interface RefreshListener

/**
 * Handed to a participant load by its caller; the outcome reaches the update listeners.
 */
interface ParticipantsListener
