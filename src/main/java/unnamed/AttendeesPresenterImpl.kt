/*
 * Holds the attendee list and the two inputs, mode and allowModify, that decide whether the
 * fragment is editable. Each setter recomputes canModify and passes it to the view. Every edit
 * redraws the list and asks the activity to select the attendees content type.
 */
package unnamed

import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.EditContract

/**
 * Presenter of the attendees page: keeps the meeting's attendee list, lets the page add, change
 * and remove attendees, and tells the activity when the list changed.
 */
class AttendeesPresenterImpl(private val view: EditAttendeesFragment) : AttendeesPresenter {
    private var activityControl: EditContract.ActivityControl? = null
    private var attendees: MutableList<Attendee> = ArrayList()
    private var mode: EditContract.Mode = EditContract.Mode.INVALID
    private var allowModify = false

    init {
        // Registers with the view during construction, before any setter runs.
        view.setPresenter(this)
    }

    override fun setActivityControl(activityControl: EditContract.ActivityControl) {
        this.activityControl = activityControl
    }

    override fun setMode(mode: EditContract.Mode) {
        this.mode = mode
        view.setEditable(canModify())
    }

    override fun setAllowModify(allowModify: Boolean) {
        this.allowModify = allowModify
        view.setEditable(canModify())
    }

    fun getMode(): EditContract.Mode = mode

    /** Attendees can be changed while the meeting is created or edited, and nothing is loading. */
    fun canModify() = allowModify && (mode == EditContract.Mode.CREATE || mode == EditContract.Mode.EDIT)

    override fun setAttendees(attendees: MutableList<Attendee>) {
        // The caller's list is kept, not copied, so edits here change it too; applyChangesTo gives
        // the meeting a copy.
        this.attendees = attendees
        view.showAttendees(attendees)
    }

    override fun applyChangesTo(vm: VirtualMeeting) {
        vm.attendees = ArrayList(attendees)
    }

    /** Adds an attendee (index -1) or replaces the one at the index. */
    fun saveAttendee(index: Int, attendee: Attendee) {
        // Any index outside the list appends, whether it is -1 or one past the end: with 3
        // attendees, index 3 adds a fourth.
        if (index in attendees.indices) attendees[index] = attendee else attendees.add(attendee)
        onChanged()
    }

    fun removeAttendee(index: Int) {
        // An out-of-range index is ignored, and no change is signalled.
        if (index in attendees.indices) {
            attendees.removeAt(index)
            onChanged()
        }
    }

    private fun onChanged() {
        view.showAttendees(attendees)
        activityControl?.selectContentType(ContentType.ATTENDEES)
    }
}
