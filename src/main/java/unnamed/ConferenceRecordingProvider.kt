/*
 * Shows the conference details body and links it to a RecordingPresenter. The fragment starts and
 * stops the presenter with its own lifecycle and sends switch changes to it. It shows what the
 * presenter pushes back through setRecording and showParticipants. The presenter also serves as
 * the action listener of the participant rows.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.meetMe.R
import com.welsanor.meetMe.data.ConferenceParticipant

/**
 * The body of the conference details screen: the recording switch and the participants.
 * Subclasses give the theme colour of the list.
 */
abstract class ConferenceRecordingProvider : Fragment() {

    /**
     * Nullable: while it is unset, the switch starts off, and switch changes, taps and lifecycle
     * calls go nowhere.
     */
    private var presenter: RecordingPresenter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var placeHolder: LinearLayout
    private lateinit var recordSwitch: SwitchCompat

    /** A colour resource; 0 means the default theme colour. */
    abstract fun getThemeColorRes(): Int

    internal fun setPresenter(presenter: RecordingPresenter) {
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_conference_participants, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        placeHolder = view.findViewById(R.id.llPlaceHolder)
        recordSwitch = view.findViewById(R.id.switchRecord)
        // The start state is set before the listener is attached, so it is not sent back to the
        // presenter.
        recordSwitch.isChecked = presenter?.isRecording() == true
        recordSwitch.setOnCheckedChangeListener { _, checked -> presenter?.setRecording(checked) }
    }

    override fun onStart() {
        super.onStart()
        presenter?.start()
    }

    override fun onStop() {
        super.onStop()
        presenter?.stop()
    }

    fun setRecording(recording: Boolean) {
        // Skips when the value is unchanged; a real change still fires the checked listener, which
        // hands the value to the presenter's setRecording.
        if (::recordSwitch.isInitialized && recordSwitch.isChecked != recording) {
            recordSwitch.isChecked = recording
        }
    }

    /** An empty list shows the placeholder instead. */
    fun showParticipants(participants: ArrayList<ConferenceParticipant>) {
        // Lists that arrive before the view exists are dropped.
        if (!::recyclerView.isInitialized) {
            return
        }
        recyclerView.visibility = if (participants.isEmpty()) View.GONE else View.VISIBLE
        placeHolder.visibility = if (participants.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.adapter = ParticipantAdapter(requireContext(), participants, presenter, getThemeColorRes())
    }

    /**
     * Lets the abstract colour hook of the participant adapter take this fragment's colour, read
     * when the list is shown.
     */
    private class ParticipantAdapter(
        context: Context,
        participants: ArrayList<ConferenceParticipant>,
        listener: ConferenceParticipantAdapter.ParticipantActionListener?,
        private val themeColorRes: Int
    ) : ConferenceParticipantAdapter(context, participants, listener) {
        override fun getThemeColorRes(): Int = themeColorRes
    }
}
