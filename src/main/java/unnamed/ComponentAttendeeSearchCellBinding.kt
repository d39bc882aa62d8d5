/*
 * Looks up the three text views of an attendee search row once, so a list cell can reuse them;
 * bind expects an already inflated row and does no inflating.
 */
package unnamed

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.welsanor.virtualmeeting.R

/**
 * The views of layout component_attendee_search_cell (view binding).
 */
class ComponentAttendeeSearchCellBinding private constructor(val root: View) {
    @JvmField val attendeeName: AppCompatTextView = root.findViewById(R.id.attendeeName)
    @JvmField val attendeePhone: AppCompatTextView = root.findViewById(R.id.attendeePhone)
    @JvmField val attendeeEmail: AppCompatTextView = root.findViewById(R.id.attendeeEmail)

    companion object {
        @JvmStatic
        fun bind(view: View) = ComponentAttendeeSearchCellBinding(view)
    }
}
