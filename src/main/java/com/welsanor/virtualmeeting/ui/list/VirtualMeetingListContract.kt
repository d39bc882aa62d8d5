/*
 * Declares what the meeting list screen may ask of its presenter: load meetings, switch between
 * ongoing and expired, filter by title, refresh and open a tapped meeting. The activity calls
 * these from its tab, search and row listeners.
 */
package com.welsanor.virtualmeeting.ui.list

import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType

/**
 * What the meeting list asks of its presenter.
 */
interface VirtualMeetingListContract {
    fun onRefresh()

    /** Shows the meetings of the current kind whose title contains the key. */
    fun filterVirtualMeetings(newSearchKey: String)

    /** Shows the ongoing or the expired meetings. */
    fun loadVirtualMeetingsByType(newType: VirtualMeetingType)

    fun onMeetingClicked(meeting: VirtualMeeting)

    /** Loads the meetings; with force the cached ones are dropped first. */
    fun loadVirtualMeetings(force: Boolean = false)
}
