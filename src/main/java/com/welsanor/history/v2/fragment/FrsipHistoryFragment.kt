/*
 * Shows a RecyclerView of call records observed from HistoryRepository, capped at HISTORY_LIMIT
 * and filtered by an owner resolved through CallTypes. SectionDecoration asks the fragment for
 * each row's day id and header text. Rows open a call on tap and offer deletion on long press, and
 * the clear button removes all calls of the same owner. Both deletions go through confirm, and the
 * list then updates from the repository's LiveData rather than being edited directly.
 */
package com.welsanor.history.v2.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.history.R
import com.welsanor.history.v2.data.source.HistoryRepository
import org.linphone.RootMainActivity
import org.linphone.core.Factory
import unnamed.CallRecord
import unnamed.CallTypes
import unnamed.DateFormatter
import unnamed.FeatureFlags
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The call history of the signed-in profile, newest first, in sections by day. Tapping a call
 * opens its details through the main screen; the call stays selected for the tablet's detail
 * pane.
 */
open class FrsipHistoryFragment : Fragment(), SectionDecoration.SectionCallback {

    /**
     * Kept for the fragment's whole life, so a recreated view reuses the same adapter and its last
     * list.
     */
    private val adapter = HistoryAdapter()
    private lateinit var emptyText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyText = view.findViewById(R.id.tvNoHistory)
        val list = view.findViewById<RecyclerView>(R.id.rvHistory)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        list.addItemDecoration(SectionDecoration(requireContext(), this))
        val owner = CallTypes.resolve(requireContext(), FeatureFlags.isSpecialDevice())
        // Observed with viewLifecycleOwner, so the observer is removed when the view is destroyed;
        // a null list is shown as empty.
        HistoryRepository.getRepository(requireActivity().application).getCallLogs(owner, HISTORY_LIMIT)
            .observe(viewLifecycleOwner) { calls -> show(calls ?: emptyList()) }
        view.findViewById<View>(R.id.tvClearHistory).setOnClickListener {
            // The same owner is used to clear, so clearing targets the same set of calls the list
            // was queried for.
            confirm(R.string.confirm_clear_history) { clearAllCallLogs(owner) }
        }
    }

    /** Asks before [action] runs on the repository; the list follows the database by itself. */
    private fun confirm(message: Int, action: suspend HistoryRepository.() -> Unit) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(R.string.delete) { _, _ ->
                val repository = HistoryRepository.getRepository(requireActivity().application)
                // Launched in the view's lifecycle scope, so the deletion is cancelled if the view
                // is destroyed first.
                viewLifecycleOwner.lifecycleScope.launch { repository.action() }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun show(calls: List<CallRecord>) {
        // Sorting compares the timeStamp strings, which follows time order as long as all share
        // the fixed-width "yyyy-MM-dd ..." form.
        adapter.calls = calls.sortedByDescending { it.timeStamp }
        // Every row and its section header is rebound.
        adapter.notifyDataSetChanged()
        // Tested on the unsorted input, which has the same size.
        emptyText.visibility = if (calls.isEmpty()) View.VISIBLE else View.GONE
    }

    /** The day of the call at [position] ("yyyy-MM-dd"); "" where there is none. */
    override fun getGroupId(position: Int): String =
        adapter.calls.getOrNull(position)?.timeStamp?.substringBefore(' ') ?: ""

    override fun getGroupName(position: Int): String {
        val day = getGroupId(position)
        return try {
            // Locale.US keeps parsing independent of the device's locale; the day is then
            // formatted for display by DateFormatter.
            DateFormatter.formatDate(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day))
        } catch (e: ParseException) {
            // A day that does not parse, such as "" for a missing row, is shown as it is.
            day
        }
    }

    private fun open(call: CallRecord) {
        // Set before the details open; being in the companion object, it outlives this fragment
        // instance.
        selectedCallLog = call
        // An incoming call is opened at its caller's address, any other direction at the address
        // called.
        val uri = if (call.callDirection == "CallIncoming") call.fromUri else call.toUri
        (activity as? RootMainActivity)?.openCallDetail(Factory.instance().createAddress(uri), call)
    }

    /**
     * Inner so rows can call the fragment's open and confirm.
     */
    private inner class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.Holder>() {
        var calls: List<CallRecord> = emptyList()

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val type: ImageView = view.findViewById(R.id.ivHistoryCallType)
            val name: TextView = view.findViewById(R.id.tvHistoryName)
            val time: TextView = view.findViewById(R.id.tvHistoryTime)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.history_list_item, parent, false))

        override fun getItemCount(): Int = calls.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val call = calls[position]
            val incoming = call.callDirection == "CallIncoming"
            val name = if (incoming) call.fromDisplayName else call.toDisplayName
            holder.name.text = name.ifEmpty { call.number }
            // The text after the first space, the time of day; a timeStamp with no space is shown
            // whole, since substringAfter then returns the full string.
            holder.time.text = call.timeStamp.substringAfter(' ')
            holder.type.setImageResource(when {
                // A missed call gets the missed icon whatever its direction.
                call.callStatus == "Missed" -> R.drawable.ic_history_missed
                incoming -> R.drawable.ic_history_incoming
                else -> R.drawable.ic_history_outgoing
            })
            holder.itemView.setOnClickListener { open(call) }
            holder.itemView.setOnLongClickListener {
                confirm(R.string.confirm_delete_call) { deleteCallLogById(call.callId) }
                // Returning true consumes the long press so the row's click does not also fire.
                true
            }
        }
    }

    /**
     * selectedCallLog is process-wide state shared by every instance of this fragment.
     */
    companion object {
        /** The most calls the list shows. */
        const val HISTORY_LIMIT = 200

        /** The call last opened, which the tablet's detail pane shows again. */
        @JvmField
        var selectedCallLog: CallRecord? = null
    }
}
