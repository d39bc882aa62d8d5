/*
 * The attendee list and the editable flag are stored on the fragment, so they can be set before
 * the view exists; onViewCreated draws them. Every draw rebuilds all cells. Edits go to the
 * presenter as a remove or a save by index, and the page changes only when showAttendees is called
 * again.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.ui.edit.EditContract
import com.welsanor.virtualmeeting.ui.edit.components.AttendeeCell

/**
 * The attendees page of the meeting edit screen: one cell per attendee; a tap opens the attendee,
 * the button adds one.
 */
class EditAttendeesFragment : Fragment(), EditAttendeeFragmentDialog.AttendeeListener {
    private var presenter: AttendeesPresenterImpl? = null
    private var attendees: List<Attendee> = emptyList()
    private var editable = false
    private var list: LinearLayout? = null
    private var emptyView: TextView? = null
    private var addButton: FloatingActionButton? = null

    fun setPresenter(presenter: AttendeesPresenterImpl) {
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_edit_attendees, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        list = view.findViewById(R.id.llAttendees)
        emptyView = view.findViewById(R.id.tvEmpty)
        addButton = view.findViewById<FloatingActionButton>(R.id.fabAddAttendee).apply {
            setOnClickListener {
                // Create mode with no attendee and index -1, unlike a row tap, which passes the
                // attendee and its position.
                EditAttendeeFragmentDialog.showIn(this@EditAttendeesFragment, EditContract.Mode.CREATE, null, -1, this@EditAttendeesFragment)
            }
        }
        showAttendees(attendees)
        setEditable(editable)
    }

    fun setEditable(editable: Boolean) {
        // onViewCreated passes the current value, so changed is false there and only the button
        // updates; the cells were just drawn with that flag.
        val changed = this.editable != editable
        this.editable = editable
        addButton?.visibility = if (editable) View.VISIBLE else View.GONE
        if (changed) {
            showAttendees(attendees)
        }
    }

    fun showAttendees(attendees: List<Attendee>) {
        // A copy, so later changes to the caller's list show only on the next call.
        this.attendees = ArrayList(attendees)
        // Before the view exists only the copy is kept; onViewCreated draws it.
        val list = list ?: return
        list.removeAllViews()
        emptyView?.visibility = if (attendees.isEmpty()) View.VISIBLE else View.GONE
        attendees.forEachIndexed { index, attendee ->
            list.addView(AttendeeCell(requireContext(), null).apply {
                setAttendee(attendee)
                setEditing(editable)
                // The index is captured when the cell is drawn, so it matches the list only until
                // the next redraw.
                setOnDeleteListener { presenter?.removeAttendee(index) }
                setOnClickListener {
                    val mode = if (editable) EditContract.Mode.EDIT else EditContract.Mode.VIEW
                    EditAttendeeFragmentDialog.showIn(this@EditAttendeesFragment, mode, attendee, index, this@EditAttendeesFragment)
                }
            })
        }
    }

    /**
     * Both dialog callbacks pass the index straight to the presenter and do nothing while none is
     * set.
     */
    override fun onAttendeeRemoved(index: Int, attendee: Attendee) {
        presenter?.removeAttendee(index)
    }

    override fun onAttendeeSaved(index: Int, attendee: Attendee) {
        presenter?.saveAttendee(index, attendee)
    }
}
