/*
 * Interfaces only, in two layers: the activity drives each page through EditChild and its two
 * extensions, while the details page's presenter drives its view through EditView and hears edits
 * back through EditPresenter. DetailPresenter and AttendeesPresenter add no members; they name the
 * presenter side of each page.
 */
package unnamed

import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.EditContract

/**
 * A page of the meeting edit screen as the activity drives it.
 */
interface EditChild {
    fun setActivityControl(activityControl: EditContract.ActivityControl)
    fun setMode(mode: EditContract.Mode)
    fun setAllowModify(allowModify: Boolean)

    /** Writes the page's input into the meeting. */
    fun applyChangesTo(vm: VirtualMeeting)
}

/**
 * The details page: title, time, place, call target, host.
 */
interface EditDetailChild : EditChild {
    fun showVM(vm: VirtualMeeting)
    /**
     * Nullable here but not in EditView.setCallTo, so an implementation must drop null before
     * passing it on.
     */
    fun setCallTo(callTo: CallTo?)
    fun showError(type: ContentType?, message: String)

    /** Ends the input in progress, clearing the errors shown. */
    fun commitInput()
}

/**
 * The attendees page.
 */
interface EditAttendeesChild : EditChild {
    fun setAttendees(attendees: MutableList<Attendee>)
}

interface DetailPresenter : EditDetailChild

interface AttendeesPresenter : EditAttendeesChild

/**
 * What the details page tells its presenter.
 */
interface EditPresenter {
    fun onContentModified(type: ContentType)
}

/**
 * The details page as its presenter sees it.
 */
interface EditView {
    /**
     * The view receives only the EditPresenter side, so it can report edits but can't drive the
     * page.
     */
    fun setPresenter(presenter: EditPresenter)
    fun setAllowModify(allowModify: Boolean)
    fun setMode(mode: EditContract.Mode)
    fun clearErrors()
    fun setCallTo(callTo: CallTo)
    fun showError(type: ContentType?, message: String)
    fun setViewModel(vm: VirtualMeeting)
    fun applyInputsTo(vm: VirtualMeeting)
}
