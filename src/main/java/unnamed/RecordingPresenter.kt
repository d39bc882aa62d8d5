/*
 * Keeps a copy of the conference's participants and a set of selected usernums, both refreshed
 * from ConferenceRepository. start registers for updates before asking for participants, and stop
 * unregisters, so the two calls must pair. Selection and the moderator check work on that cached
 * list. Every action goes to the repository by conference number and participants, and the view
 * only receives list copies.
 */
package unnamed

import android.content.Context
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.meetMe.data.ConferenceParticipant
import com.welsanor.meetMe.data.source.ConferenceRepository

/**
 * Presenter of the conference details: shows the conference's participants, records it, and
 * carries out the participant actions. A moderator (the user's own seat has the admin role) may
 * select participants; the actions on "all" then apply to the selection, else to everyone.
 */
internal class RecordingPresenter(
    context: Context,
    private val view: ConferenceRecordingProvider,
    private val conferenceNumber: String,
    private val listener: Listener
) : ActionPresenter, ConferenceUpdateListener, ConferenceParticipantAdapter.ParticipantActionListener {

    interface Listener {
        fun setActionsHidden(hidden: Boolean)
    }

    private val appContext = context.applicationContext
    private val repository = ConferenceRepository.getInstance(appContext)
    private var participants: List<ConferenceParticipant> = emptyList()
    /**
     * Holds usernums, in the order they were picked.
     */
    private val selected = LinkedHashSet<String>()
    private var recording = false

    init {
        // The view receives this presenter at construction, before start is called.
        view.setPresenter(this)
    }

    fun start() {
        repository.addListener(this)
        val conference = repository.getConference(conferenceNumber)
        // Actions stay hidden until a conference is known. Loaded participants arrive later
        // through onConferenceUpdated.
        listener.setActionsHidden(conference == null)
        conference?.let { show(it) }
        repository.loadParticipants(conferenceNumber, null)
    }

    fun stop() {
        repository.removeListener(this)
    }

    override fun onConferenceUpdated(conference: Conference) {
        if (conference.number == conferenceNumber) {
            listener.setActionsHidden(false)
            show(conference)
        }
    }

    private fun show(conference: Conference) {
        participants = ArrayList(conference.participants.values)
        // Drops picks of participants who left. For example, selected 101 and 102 with only 101
        // and 103 present leaves 101.
        selected.retainAll(participants.map { it.usernum }.toSet())
        view.showParticipants(ArrayList(participants))
    }

    fun isRecording() = recording

    fun setRecording(record: Boolean) {
        // Asking for the current state again does not reach the repository.
        if (record == recording) {
            return
        }
        recording = record
        if (record) repository.startRecording(conferenceNumber) else repository.stopRecording(conferenceNumber)
        view.setRecording(record)
    }

    /** The user's own seat: the participant calling from the user's number. */
    private fun self(): ConferenceParticipant? {
        val username = Profile.getUsername(appContext)
        // Matches caller numbers against the profile's username. Returns null when the user has no
        // seat.
        return participants.firstOrNull { it.callerIDNum == username }
    }

    private fun targets(): Array<ConferenceParticipant> =
        (if (selected.isEmpty()) participants else participants.filter { selected.contains(it.usernum) }).toTypedArray()

    override fun muteAll() {
        if (selected.isEmpty()) {
            // Without a selection, the conference-wide call is used. With a selection, each chosen
            // participant is muted.
            repository.muteAllParticipants(conferenceNumber, false)
        } else {
            repository.setParticipantsMuted(conferenceNumber, true, *targets())
        }
    }

    override fun unmuteAll() {
        if (selected.isEmpty()) {
            repository.unmuteAllParticipants(conferenceNumber, false)
        } else {
            repository.setParticipantsMuted(conferenceNumber, false, *targets())
        }
    }

    override fun kickAll() {
        // With nothing selected, this removes every participant, the user's own seat included. The
        // selection is emptied either way.
        repository.removeParticipants(conferenceNumber, *targets())
        selected.clear()
    }

    override fun muteSelf() {
        self()?.let { repository.setParticipantsMuted(conferenceNumber, true, it) }
    }

    override fun unmuteSelf() {
        self()?.let { repository.setParticipantsMuted(conferenceNumber, false, it) }
    }

    override fun leaveConference() {
        self()?.let { repository.removeParticipants(conferenceNumber, it) }
    }

    /**
     * False when the user's seat is not in the list.
     */
    override fun isModerator(): Boolean = self()?.joinRole == ConferenceParticipant.JoinRole.Admin

    override fun onMuteToggle(position: Int) {
        val participant = participants.getOrNull(position) ?: return
        // Flips the cached muted flag, so the result follows the last list received.
        repository.setParticipantsMuted(conferenceNumber, !participant.muted, participant)
    }

    override fun isItemChecked(position: Int): Boolean =
        participants.getOrNull(position)?.let { selected.contains(it.usernum) } == true

    override fun onItemClick(position: Int) {
        val participant = participants.getOrNull(position) ?: return
        // remove returns false for a participant who isn't picked, who is then added; so each
        // click toggles.
        if (!selected.remove(participant.usernum)) {
            selected.add(participant.usernum)
        }
        view.showParticipants(ArrayList(participants))
    }

    override fun onItemLongPress(position: Int) {
        // A long press starts picking only for a moderator. A plain click toggles without this
        // check.
        if (isModerator()) {
            onItemClick(position)
        }
    }
}
