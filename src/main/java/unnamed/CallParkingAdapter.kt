/*
 * Binds speed dial parking entries to rows and looks up each entry's state by its number. The
 * entry list and the state map are each replaced whole through their setters, and every change
 * redraws all rows. Edit mode, locking and selection live in SpeedDialViewModel. The adapter reads
 * them when a row is bound and again when it is tapped.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.call.R
import com.welsanor.call.parking.ParkingState
import com.welsanor.call.parking.SpeedDialViewModel

/**
 * The speed dial screen's call parkings: a row per parking line with its name, number and whether
 * a call waits on it. Tapping a line with a waiting call dials it, which picks the call up; in
 * edit mode a tap selects the user's own lines instead.
 */
class CallParkingAdapter(
    private val activity: Activity,
    private var parkings: List<SpeedDialEntry>,
    private val viewModel: SpeedDialViewModel
) : RecyclerView.Adapter<CallParkingAdapter.ParkingViewHolder>() {

    private var states: Map<String, ParkingState> = emptyMap()

    fun updateCallParkings(newList: List<SpeedDialEntry>) {
        parkings = newList
        notifyDataSetChanged()
    }

    /** The state of the call on each line, by the line's number; null keeps the known states. */
    fun setParkingStates(newStates: Map<String, ParkingState>?) {
        if (newStates == null) return
        // The map is copied, so later changes to the caller's map reach the rows only through
        // another call here.
        states = HashMap(newStates)
        notifyDataSetChanged()
    }

    /** A call waits on the line, to be picked up. */
    fun isOccupied(entry: SpeedDialEntry): Boolean {
        // A number with no state counts as free, as does any state other than CONFIRMED or EARLY.
        val state = states[entry.number]
        return state == ParkingState.CONFIRMED || state == ParkingState.EARLY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParkingViewHolder =
        ParkingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.call_parking_list_item, parent, false))

    override fun onBindViewHolder(holder: ParkingViewHolder, position: Int) {
        val entry = parkings[position]
        val name = entry.getDisplayName(activity)
        // A blank display name shows the number, so the row still gets a title.
        holder.nameText.text = name.ifEmpty { entry.number }
        holder.numberText.text = entry.number
        val occupied = isOccupied(entry)
        holder.stateText.setText(if (occupied) R.string.call_parking_occupied else R.string.call_parking_free)
        holder.itemView.setBackgroundResource(if (occupied) R.color.parking_occupied else R.color.parking_free)
        val editing = viewModel.getEditMode().value == true
        // Locked entries never get a checkbox, and the tap below ignores them as well. isChecked
        // is set on every bind so that a recycled row drops another entry's tick.
        holder.checkBox.visibility = if (editing && !viewModel.isParkingLocked(entry)) View.VISIBLE else View.GONE
        holder.checkBox.isChecked = viewModel.isParkingSelected(entry)
        // The listener reads edit mode and occupancy again at tap time, so it follows changes made
        // after the bind.
        holder.itemView.setOnClickListener {
            if (viewModel.getEditMode().value == true) {
                if (!viewModel.isParkingLocked(entry)) {
                    viewModel.toggleParkingSelection(entry)
                    // Only this row is redrawn to show its new tick, at its current adapter
                    // position.
                    notifyItemChanged(holder.bindingAdapterPosition)
                }
            } else if (isOccupied(entry)) {
                // The raw display name is passed on, even when empty, and not the number fallback
                // the row shows.
                viewModel.runPrimaryAction(activity, entry.number, name)
            }
        }
    }

    override fun getItemCount(): Int = parkings.size

    class ParkingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.parkingName)
        val numberText: TextView = itemView.findViewById(R.id.parkingNumber)
        val stateText: TextView = itemView.findViewById(R.id.parkingState)
        val checkBox: CheckBox = itemView.findViewById(R.id.cb_parking_selected)
    }
}
