/*
 * Shows the voicemail list held by the VoiceMailViewModel of the hosting VoiceMailActivity and
 * lets the user play, call, select, delete and mark voicemails as read. When the view is created,
 * initViews binds the layout and observes the view model's LiveData for the list, refresh state,
 * call requests, video paths, selection and edit mode. Observers are tied to viewLifecycleOwner.
 * The adapter is built lazily from the first non-empty list and is refreshed through setVoiceMails
 * after that. The two confirmation dialogs read the current selection and hand the chosen
 * voicemails back to the view model.
 */
package unnamed

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.call.R
import com.welsanor.call.voicemail.VoiceMailActivity
import com.welsanor.call.voicemail.VoiceMailListAdapter
import com.welsanor.call.voicemail.VoiceMailViewModel
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.presence.PresenceHelper
import java.io.File

class VoiceMailFragment : Fragment() {

    lateinit var recyclerView: RecyclerView
    private var adapter: VoiceMailListAdapter? = null

    private lateinit var placeHolder: LinearLayout
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var editLayout: RelativeLayout
    private lateinit var deleteAll: TextView
    private lateinit var markAsRead: TextView
    private lateinit var selectAll: CheckBox

    lateinit var viewModel: VoiceMailViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast needs the host to be VoiceMailActivity. viewModel must be set before initViews,
        // because every listener and observer there uses it.
        viewModel = (activity as VoiceMailActivity).voiceMailViewModel
        initViews(view)
    }

    private fun initViews(view: View) {

        recyclerView = view.findViewById(R.id.recycler_view)
        // Clearing the adapter means a recreated view gets a new adapter bound to its new
        // RecyclerView when the first list arrives.
        adapter = null
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())

        val dividerItemDecoration = ListDividerDecoration(recyclerView.context, R.drawable.line_divider)
        recyclerView.addItemDecoration(dividerItemDecoration)

        placeHolder = view.findViewById(R.id.emptyPlaceHolder)

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)

        editLayout = view.findViewById(R.id.rl_edit)
        deleteAll = view.findViewById(R.id.tv_delete_all)
        markAsRead = view.findViewById(R.id.tv_mark_as_read)
        selectAll = view.findViewById(R.id.cb_select_all)

        deleteAll.setOnClickListener {
            showDeleteConfirmation()
        }

        markAsRead.setOnClickListener {
            showMarkReadConfirmation()
        }
        // The full list is pushed again after toggling the selection, so every row redraws its
        // checkbox state.
        selectAll.setOnClickListener {
            if (selectAll.isChecked()) {
                viewModel.selectAll()
            } else {
                viewModel.clearSelection()
            }
            viewModel.voiceMails().value?.let { adapter?.setVoiceMails(it) }
        }

        viewModel.voiceMails().observe(
            viewLifecycleOwner
        ) { list: List<VoiceMail>? ->
            Logger.debug("Voicemail list update")
            // For a null or empty list, only the placeholder is shown and the adapter keeps its
            // old data.
            if (list != null && !list.isEmpty()) {
                recyclerView.visibility = View.VISIBLE
                placeHolder.visibility = View.GONE
                if (adapter == null) {
                    adapter = VoiceMailListAdapter(requireContext(), list, viewModel)
                    recyclerView.adapter = adapter
                    // Presence observation starts once, when the adapter first exists, because its
                    // updates go straight to the adapter.
                    observePresence()
                } else {
                    adapter!!.setVoiceMails(list)
                }
            } else {
                recyclerView.visibility = View.GONE
                placeHolder.visibility = View.VISIBLE
            }
        }
        // This assumes refreshing always holds a non-null value.
        viewModel.refreshing().observe(viewLifecycleOwner) { _isRefreahing: Boolean? ->
            swipeRefreshLayout.isRefreshing = _isRefreahing!!
        }
        viewModel.callRequest().observe(
            viewLifecycleOwner
        ) { aBoolean: Boolean? ->
            if (aBoolean == true) {
                (requireActivity().application as FrsipApplication).startCall(
                    requireActivity(),
                    viewModel.callNumber(),
                    viewModel.callName()
                )
                // Resetting to false makes each request start only one call, even when the
                // observer is attached again and receives the stored value.
                viewModel.callRequest().value = false
            }
        }
        viewModel.videoPath().observe(
            viewLifecycleOwner
        ) { fileName: String? ->
            if (fileName!!.isNotEmpty()) {
                try {
                    val file = File(fileName)
                    // The file is shared through the app's FileProvider authority, and the grant
                    // flags let the external viewer open the URI.
                    val uri: Uri = FileProvider.getUriForFile(
                        requireContext(),
                        DeviceUtils.getFileProviderAuthority(), file)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "video/*")
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    requireActivity().startActivity(intent)
                } catch (ex: Throwable) {
                    Toast.makeText(
                        context,
                        requireContext().getString(R.string.no_compatible_viewer),
                        Toast.LENGTH_SHORT
                    ).show()
                    Logger.error(ex)
                }
                // The path is cleared after success or failure, so the video does not open again
                // on re-observation.
                viewModel.videoPath().value = ""
            }
        }
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.refresh()
        }

        // The emitted selection is ignored. The whole list is re-sent so the rows redraw their
        // selection marks, which requires voiceMails to already hold a value.
        viewModel.selectedVoiceMails().observe(viewLifecycleOwner) { uniqueVoiceMails: List<VoiceMail>? ->
            Logger.debug("viewModel Selected list update")
            adapter?.setVoiceMails(viewModel.voiceMails().value!!)
        }

        // Entering edit mode unchecks select-all. Leaving it clears the selection. In both cases
        // the playing position is reset and the rows are redrawn.
        viewModel.editMode().observe(viewLifecycleOwner) { aBoolean: Boolean ->
            Logger.debug("viewModel editMode update")

            if (aBoolean == true) {
                //editMode
                editLayout.visibility = View.VISIBLE
                selectAll.isChecked = (false)
            } else {
                editLayout.visibility = View.GONE
                viewModel.clearSelection()
            }
            adapter?.clearPlayingPosition()
            adapter?.setVoiceMails(viewModel.voiceMails().value!!)
        }


    }

    private fun observePresence() {
        // Presence is observed only when the server version check passes; otherwise the adapter
        // never gets a presence map.
        if (AppSettings.isServerVersionAtLeast53(requireContext())) {
            Logger.info("Update Presence")
            PresenceHelper.Companion.getInstance(requireContext()).presenceMap
                .observe(viewLifecycleOwner) { integerStringMap ->
                    Logger.info("presence Map updated : ")
                    adapter?.setPresenceMap(integerStringMap)

                }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled by tapping outside it. Only the Delete button calls
     * deleteSelectedVoiceMails, which acts on the view model's own selection. With nothing
     * selected, a toast asks the user to select items.
     */
    fun showDeleteConfirmation() {
        var count = 0
        val selected = viewModel.selectedVoiceMails().value
        // This requires selectedVoiceMails to be non-null. An empty selection leaves count at 0,
        // which leads to the toast branch.
        if (selected!!.size > 0) {
            count = selected.size
        }
        if (count > 0) {
            val builder = AlertDialog.Builder(
                activity
            )
            builder.setTitle(getString(R.string.delete_voicemails))
            builder.setMessage(getString(R.string.confirm_delete_voicemails))
            builder.setCancelable(false)
            builder.setPositiveButton(
                getString(R.string.delete)
            ) { dialog: DialogInterface?, which: Int -> viewModel.deleteSelectedVoiceMails() }
            builder.setNegativeButton(
                R.string.cancel
            ) { dialog: DialogInterface, id: Int -> dialog.dismiss() }
            val alertDialog = builder.create()
            alertDialog.show()
        } else {
            Toast.makeText(
                context,
                getString(R.string.select_list_items),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun showMarkReadConfirmation() {
        val selected = viewModel.selectedVoiceMails().value
        if (selected!!.size > 0) {
            // Only unread items are passed on. For example, with three selected and two already
            // read, markAsRead receives just the one unread voicemail.
            val unreadVoiceMails: MutableList<VoiceMail> = ArrayList()
            for (voiceMail in selected) {
                if (!voiceMail.isRead()) {
                    unreadVoiceMails.add(voiceMail)
                }
            }
            if (unreadVoiceMails.isNotEmpty()) {
                val builder = AlertDialog.Builder(
                    activity
                )
                builder.setTitle(getString(R.string.read_voicemails))
                builder.setMessage(getString(R.string.confirm_mark_read))
                builder.setCancelable(false)
                builder.setPositiveButton(
                    getString(R.string.mark_as_read)
                ) { dialog: DialogInterface?, which: Int -> viewModel.markAsRead(unreadVoiceMails) }
                builder.setNegativeButton(
                    R.string.cancel
                ) { dialog: DialogInterface, id: Int -> dialog.dismiss() }
                val alertDialog = builder.create()
                alertDialog.show()
            } else {
                Toast.makeText(
                    context,
                    getString(R.string.select_unread),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(
                context,
                getString(R.string.select_list_items),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_voicemail, container, false)
    }

}
