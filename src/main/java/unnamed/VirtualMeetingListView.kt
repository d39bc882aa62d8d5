/*
 * The contract a meeting list screen offers its presenter. The presenter attaches itself, checks
 * that the view is active, then pushes loading, search, list, empty, no-result or error states
 * onto it.
 */
package unnamed

import androidx.annotation.StringRes
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.list.VirtualMeetingListContract

/**
 * The meeting list as its presenter sees it.
 */
interface VirtualMeetingListView {
    fun attachPresenter(presenter: VirtualMeetingListContract)

    /** Whether the view is still shown, so results may be put on it. */
    fun isViewActive(): Boolean

    /**
     * Lets the presenter resolve string resources without holding a Context.
     */
    fun getString(@StringRes resId: Int): String

    fun setLoading(loading: Boolean)

    fun setSearchEnabled(enabled: Boolean)

    fun showMeetings(meetings: List<VirtualMeeting>)

    fun showEmptyState()

    fun showNoSearchResults(searchKey: String)

    fun showError(message: String)
}
