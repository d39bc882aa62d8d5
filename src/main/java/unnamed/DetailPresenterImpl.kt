/*
 * Forwards the activity's calls one-to-one to the EditView, registering itself with the view on
 * construction, and relays the view's content edits back through the activity control set later.
 */
package unnamed

import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.EditContract

/**
 * Presenter of the details page: passes the activity's meeting, mode and errors to the page and
 * tells the activity when the user changed something.
 */
class DetailPresenterImpl(private val view: EditView) : DetailPresenter, EditPresenter {
    private var activityControl: EditContract.ActivityControl? = null

    init {
        // Runs during construction, so the view can report edits before setActivityControl; such
        // reports are dropped by the null-safe call in onContentModified.
        view.setPresenter(this)
    }

    override fun setActivityControl(activityControl: EditContract.ActivityControl) {
        this.activityControl = activityControl
    }

    override fun setMode(mode: EditContract.Mode) = view.setMode(mode)

    override fun setAllowModify(allowModify: Boolean) = view.setAllowModify(allowModify)

    override fun applyChangesTo(vm: VirtualMeeting) = view.applyInputsTo(vm)

    override fun showVM(vm: VirtualMeeting) = view.setViewModel(vm)

    override fun setCallTo(callTo: CallTo?) {
        // A null target leaves the view's current one as it is.
        callTo?.let { view.setCallTo(it) }
    }

    override fun showError(type: ContentType?, message: String) = view.showError(type, message)

    override fun commitInput() = view.clearErrors()

    override fun onContentModified(type: ContentType) {
        activityControl?.selectContentType(type)
    }
}
