/*
 * Shows a virtual meeting's fields as a form of cells and takes its instructions from a presenter
 * through the EditView methods. A call-to value or view model that arrives before the view exists
 * is held in a nullable field, then replayed at the end of onViewCreated. Changes to mode and
 * allowModify both run updateCellStates, which sets whether each cell can be edited and, in VIEW
 * mode, hides empty text cells. Cell edits are reported to the presenter through onCellModified,
 * and applyInputsTo copies the cell outputs back into a meeting object.
 */
package unnamed

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.EditContract
import com.welsanor.virtualmeeting.ui.edit.EditContract.Mode
import com.welsanor.virtualmeeting.ui.edit.components.cells.EditCellEditText
import com.welsanor.virtualmeeting.ui.edit.components.cells.IEditCell

class EditMeetingFragment : BaseMvpFragment(), EditView {
    private var presenter: EditPresenter? = null
    private var viewModel: VirtualMeeting? = null
    /**
     * Holds a call-to value that arrived before the view existed. setCallTo applies it and clears
     * it once a view is present.
     */
    private var pendingCallTo: CallTo? = null

    /**
     * Holds every cell of the form and is filled in onViewCreated. updateCellStates checks
     * isInitialized so it does nothing before then.
     */
    private lateinit var mCells: List<IEditCell<*, *>>
    /**
     * Holds the free-text cells, which also appear in mCells. They are used for clearing errors
     * and for filling from the view model in one pass.
     */
    private lateinit var mEditCellEditTexts: List<EditCellEditText>

    private lateinit var binding: EditFragmentBinding

    override fun setPresenter(presenter: EditPresenter) {
        this.presenter = presenter
    }

    /**
     * While the mode is INVALID, updateCellStates returns at once, so no cell state is applied
     * until the presenter sets a real mode.
     */
    private var mode: Mode = Mode.INVALID
    private var allowModify = false

    override fun setAllowModify(allowModify: Boolean) {
        this.allowModify = allowModify
        // The mode and allowModify setters may run in either order, and each one re-applies cell
        // states. Nothing happens until a mode is set and the cells exist.
        updateCellStates()
    }

    override fun setMode(mode: EditContract.Mode) {
        this.mode = mode
        updateCellStates()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = EditFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mEditCellEditTexts =
            listOf(binding.cellTitle,
                binding.cellDescription,
                binding.cellCompany,
                binding.cellLocation,
            )

        mCells =
            listOf(binding.cellCallTo,
                binding.cellHost,
                binding.cellDateTime,
                binding.cellAutoDialOut,
                binding.cellTitle,
                binding.cellDescription,
                binding.cellCompany,
                binding.cellLocation,
            )

        // Every cell reports its edits through onCellModified, so a change to any field reaches
        // the presenter.
        mCells.forEach { it.setOnModifiedListener(::onCellModified) }

        // Passed as a lambda, so childFragmentManager is read each time the cell calls it, not at
        // setup.
        binding.cellDateTime.setFragmentManagerGetter { cellFragmentManager() }

        // Replays held values in this order: call-to first, then the view model. Each setter
        // clears its own pending field once the view exists.
        pendingCallTo?.let(::setCallTo)
        viewModel?.let(::setViewModel)
    }

    override fun clearErrors() {
        mEditCellEditTexts.forEach { it.clearError() }
    }

    override fun setCallTo(callTo: CallTo) {
        // While no view exists, the value is only held. onViewCreated replays it,
        // and clearing it here stops a second replay.
        if (view != null) {
            with(binding) {
                cellCallTo.setIn(callTo, true)
                cellHost.setIn(callTo, true)
            }

            updateCellStates()
            pendingCallTo = null
        } else {
            pendingCallTo = callTo
        }
    }

    override fun showError(type: ContentType?, message: String) {
        // A null type, or a type with no mapped cell, gives null here, so the error is shown as a
        // toast.
        val view = getCellForType(type)
        if (view is EditCellEditText) {
            view.setError(message)
        } else {
            // cells without an inline error display get a toast
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        }
    }

    override fun setViewModel(vm: VirtualMeeting) {
        // Uses the same hold-and-replay rule as setCallTo: the value is stored while there is no
        // view, and applied then cleared once a view exists.
        if (view != null) {
            Logger.debug("setVM: $vm")

            with(binding) {
                cellHost.setSelected(vm.username)
                mEditCellEditTexts.forEach { it.setIn(vm, true) }
                cellDateTime.setIn(vm, true)
                cellAutoDialOut.setInitialSwitch(vm.autodialout)

                // If callTo is null, the call-to cell keeps its current state and only a warning
                // is logged.
                vm.callTo?.let(cellCallTo::setInitialCallTo) ?: run {
                    Logger.warn("setVM with empty callTo")
                }


                // access code is shown and copied to the clipboard on click
                if (!vm.accessCode.isNullOrEmpty()) {
                    ivAccessCode.visibility = View.VISIBLE
                    tvAccessCode.text = vm.accessCode
                    ivAccessCode.setOnClickListener { view ->
                        copyAccessCode(vm, view);
                    }

                } else {
                    ivAccessCode.visibility = View.GONE
                }
            }

            updateCellStates()
            // Cleared after it is applied, so a later onViewCreated does not apply this model a
            // second time.
            this.viewModel = null
        } else {
            this.viewModel = vm
        }
    }

    override fun applyInputsTo(vm: VirtualMeeting) {
        with(binding) {
            // Each text field is always overwritten, with null too. Host and call-to below only
            // overwrite when their cell has a value.
            vm.title = cellTitle.outValue as String?
            vm.description = cellDescription.outValue as String?
            vm.company = cellCompany.outValue as String?
            vm.location = cellLocation.outValue as String?

            checkNotNull(cellDateTime.outValue).let {
                // Throws IllegalStateException if the date/time cell has no value. Start and stop
                // both come from that one value.
                vm.startTimeDate = it.start
                vm.stopTimeDate = it.stop
            }
            // A null switch output is stored as false.
            vm.autodialout = cellAutoDialOut.outValue ?: false

            // If the host cell has no value or no username, the meeting keeps its existing
            // username.
            cellHost.outValue
                ?.username
                ?.let { vm.username = it }

            val callTo = cellCallTo.outValue as CallToData?
            if (callTo != null) {
                vm.callTo = callTo
            }
        }
    }

    private fun onCellModified(type: ContentType, cell: IEditCell<*, *>, value: Any?) {
        Logger.debug("onModifiedListener, type:$type, cell: ${cell.javaClass.simpleName}, value:$value")
        // Only the content type is passed to the presenter. The cell and the value are just
        // logged.
        presenter?.onContentModified(type)
    }

    private fun updateCellStates() {
        if (mode == Mode.INVALID) {
            return
        }
        // cells only exist once the view has been created
        if (!::mCells.isInitialized) {
            return
        }

        // VIEW mode makes every cell in this group read-only, even when allowModify is true.
        val finalAllowModify = allowModify && mode != Mode.VIEW

        mCells.forEach { cell ->
            when (cell) {
                // In VIEW mode, description, company and location are hidden when their text is
                // empty. For example, a meeting with no company shows no company row. In every
                // other mode these cells are always visible.
                binding.cellDescription, binding.cellCompany, binding.cellLocation -> (cell as EditCellEditText).apply {
                    val cellVisibile = if (mode == Mode.VIEW) {
                        !(outValue as CharSequence?).isNullOrEmpty()
                    } else {
                        true
                    }
                    visibility = if (cellVisibile) View.VISIBLE else View.GONE
                    setCellAllowModify(cell, finalAllowModify)
                }
                // Title and host can be edited only in CREATE mode, whatever allowModify says.
                binding.cellTitle, binding.cellHost -> {
                    setCellAllowModify(cell, mode == Mode.CREATE)
                }
                else -> setCellAllowModify(cell, finalAllowModify)
            }
        }
    }

    private fun setCellAllowModify(cell: IEditCell<*, *>, allow: Boolean) {
        cell.setAllowModify(allow)
    }

    /**
     * Maps a content type to the cell that shows its error. Types not listed here give null.
     */
    private fun getCellForType(type: ContentType?): View? = when (type) {
        ContentType.TITLE -> binding.cellTitle
        ContentType.DESCRIPTION -> binding.cellDescription
        ContentType.COMPANY -> binding.cellCompany
        ContentType.LOCATION -> binding.cellLocation
        ContentType.CALL_TO -> binding.cellCallTo
        ContentType.HOST -> binding.cellHost
        else -> null
    }

    /**
     * Returns this fragment's child fragment manager. The date/time cell reaches it through the
     * getter set in onViewCreated.
     */
    private fun cellFragmentManager(): FragmentManager {
        return childFragmentManager
    }

    private fun copyAccessCode(vm: VirtualMeeting, view: View) {
        // put access code into clip board
        val clipboard =
            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.text = vm.accessCode

        // toast that access code has been copied
        val toastText = "Copied access code to clipboard"
        Toast.makeText(requireContext(), toastText, Toast.LENGTH_SHORT).show()
    }
}
