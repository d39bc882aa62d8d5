/*
 * Shows a dialog for creating, viewing or editing one meeting attendee, and reports the result to
 * an AttendeeListener. showIn puts a mode, an optional attendee and its list index into the
 * fragment's arguments. onCreateDialog reads the mode and index, inflates and wires the form, and
 * picks the buttons by mode; the attendee itself is bound only once the dialog is shown. Each
 * field edit or switch toggle revalidates and calls refresh on attendeeHolder, which is built
 * around buildAttendee, and saving passes its value to onAttendeeSaved. Removal needs a second
 * confirmation alert before onAttendeeRemoved is called.
 */
package unnamed

import android.content.ClipboardManager
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.contacts.BaseContact
import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.AttendeeRole
import com.welsanor.virtualmeeting.ui.edit.EditContract.Mode
import com.welsanor.virtualmeeting.util.Validator
import org.jetbrains.anko.alert

class EditAttendeeFragmentDialog : BaseDialogFragment() {

    /**
     * Set in setupDialog, either from the arguments or as a blank ATTENDEE with auto dial-out off.
     * buildAttendee copies its id and access code, so buildAttendee must not run before
     * setupDialog.
     */
    private lateinit var originalAttendee: Attendee

    private lateinit var nameEditText: AppCompatEditText
    private lateinit var phoneEditText: AppCompatEditText
    private lateinit var emailEditText: AppCompatEditText

    private lateinit var layoutContacts: FrameLayout
    private lateinit var layoutAutoDialOut: RelativeLayout
    private lateinit var layoutOrganizer: RelativeLayout
    private lateinit var switchAutoDialOut: SwitchCompat
    private lateinit var switchOrganizer: SwitchCompat
    private lateinit var textTitle: AppCompatTextView
    private lateinit var imageContacts: ImageView
    private lateinit var layoutAccessCode: RelativeLayout
    private lateinit var textViewAccessCode: AppCompatTextView

    /**
     * Holds the attendee last passed to bindAttendee. It is read by the access-code copy and by
     * removal; removal does nothing while it is null.
     */
    private var attendee: Attendee? = null
    /**
     * Kept only in this field, not in the arguments bundle, and set by showIn right after
     * construction.
     */
    private var listener: AttendeeListener? = null
    /**
     * Position of the attendee in the caller's list, passed back unchanged to both listener
     * callbacks. It is -1 when the arguments carry no index.
     */
    private var oldIndex: Int = -1
    /**
     * Stays VIEW until onCreateDialog reads the mode from the arguments.
     */
    private var editMode: Mode = Mode.VIEW

    /**
     * Tags the contact-picker launch so that onActivityResult can tell its result apart from
     * others, which go to super.
     */
    private val requestCode = 2

    /**
     * Built with buildAttendee and a no-op. Every edit calls refresh on it, and onSaveClicked
     * reads value() from it.
     */
    private val attendeeHolder: StateHolder<Attendee> = StateHolder(this::buildAttendee, this::emptyAction)

    interface AttendeeListener {

        fun onAttendeeRemoved(index: Int, attendee: Attendee)

        // Has an empty default body, so implementers only have to handle removal.
        fun onAttendeeSaved(index: Int, attendee: Attendee) {}
    }

    @Suppress("UNUSED_PARAMETER")
    fun openContactPicker(view: View) {
        // Launches the application's main activity class as the picker. Its result comes back
        // through onActivityResult, which copies only name, email and phone into the form.
        val context = requireContext()
        val application = requireActivity().application as FrsipApplication
        val intent = Intent(context, application.mainActivityClass)
        intent.putExtra(EditActivity.ListSelectActivity.titleExtra, "Choose attendee")
        startActivityForResult(intent, requestCode)
    }

    @Suppress("UNUSED_PARAMETER")
    fun toggleAutoDialOut(view: View) {
        // Flips the switch from its row. The row listener is attached only in CREATE mode, so
        // switches are changed only there.
        switchAutoDialOut.isChecked = !switchAutoDialOut.isChecked
        attendeeHolder.refresh()
    }

    @Suppress("UNUSED_PARAMETER")
    fun toggleOrganizer(view: View) {
        switchOrganizer.isChecked = !switchOrganizer.isChecked
        attendeeHolder.refresh()
    }

    /**
     * The negative button needs no action, because AlertDialog dismisses itself after any button's
     * listener runs.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun ignoreCancel(di: DialogInterface, i: Int) {
    }

    @Suppress("UNUSED_PARAMETER")
    private fun ignoreDialog(it: DialogInterface) {}

    /**
     * Null until the dialog exists, or if the dialog is not an AlertDialog.
     */
    private val alertDialog: AlertDialog? get() = dialog as? AlertDialog

    private val positiveButton: Button? get() = alertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)

    @Suppress("UNUSED_PARAMETER")
    private fun onRemoveClicked(di: DialogInterface, i: Int) {
        // The confirmation alert is built on the activity, because the neutral button has already
        // dismissed this dialog by the time this runs.
        attendee?.let { finalAttendee ->
            requireActivity().alert(R.string.virtual_meeting_create_attendee_remove_dialog_message,
                    R.string.virtual_meeting_create_attendee_remove_dialog_title) {
                positiveButton(android.R.string.yes) { onRemoveConfirmed(finalAttendee, it) }
                negativeButton(android.R.string.no, {ignoreDialog(it)})
            }.show()
        }
    }

    private fun onRemoveConfirmed(attendee: Attendee, it: DialogInterface) {
        // Passes the index the dialog was opened with, so the caller removes that list slot.
        listener?.onAttendeeRemoved(oldIndex, attendee)
        dismissDialog()
    }

    private fun onDialogShow(alertDialog: AlertDialog, i: DialogInterface) {
        // The dialog's buttons and views are only ready once it is shown, which is why binding and
        // the positive-button override wait for this callback.
        setupDialog(alertDialog)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSaveClicked(alertDialog: AlertDialog, v: View) {
        // Only CREATE mode saves. In VIEW and EDIT the fields are read-only, so OK just closes
        // without calling the listener.
        if (editMode == Mode.VIEW || editMode == Mode.EDIT) {
            alertDialog.dismiss()
            return
        }

        // The dialog stays open when validation fails, so the user can see the field errors.
        if (!validateAll(true)) {
            return
        }
        val generatedAttendee = attendeeHolder.value() ?: run {
            ErrorReporter.report("generated attendee is null")
            return
        }
        listener?.onAttendeeSaved(oldIndex, generatedAttendee)
        alertDialog.dismiss()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun copyAccessCode(view: View) {
        val clipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.text = attendee?.accessCode
        Toast.makeText(requireContext(), "Copied access code to clipboard", Toast.LENGTH_SHORT).show()
    }

    private fun buildAttendee(): Attendee {
        // Positional copy: name, email, phone, role from the organizer switch, auto dial-out
        // switch, then id and access code kept from originalAttendee.
        return originalAttendee.copy(
                nameEditText.text.toString(), emailEditText.text.toString(),
                phoneEditText.text.toString(),
                if (switchOrganizer.isChecked) AttendeeRole.ORGANIZER else AttendeeRole.ATTENDEE,
                switchAutoDialOut.isChecked, originalAttendee.attendeeId, originalAttendee.accessCode
        )
    }

    private fun emptyAction() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.debug("EditAttendeeFragmentDialog, onViewCreated called")
    }

    private fun setupDialog(alertDialog: AlertDialog) {
        // init attendee
        val oldAttendee: Attendee? = arguments?.getParcelable(BUNDLE_KEY_ATTENDEE)
        // A missing attendee argument gives a blank attendee: role ATTENDEE and auto dial-out
        // false, so both switches start off.
        originalAttendee = oldAttendee ?: Attendee(null, null, null, AttendeeRole.ATTENDEE, false, null, null)
        bindAttendee(originalAttendee)
        // Replacing the button's own click listener stops AlertDialog's automatic dismiss, so
        // onSaveClicked decides when to close.
        positiveButton?.setOnClickListener { onSaveClicked(alertDialog, it) }
    }

    private fun bindAttendee(attendee: Attendee?) {
        this.attendee = attendee
        nameEditText.setText(attendee?.attendeeName)
        phoneEditText.setText(attendee?.attendeeNumber)
        emailEditText.setText(attendee?.attendeeEmail)
        // A null autoDialOut counts as on; only an explicit false turns the switch off.
        switchAutoDialOut.isChecked = attendee?.autoDialOut != false
        // Any role other than ATTENDEE turns the organizer switch on, including a null role.
        switchOrganizer.isChecked = attendee?.attendeeRole != AttendeeRole.ATTENDEE
        // The access-code row is only ever made visible here, never hidden. It stays in its layout
        // state when the code is empty or the mode is CREATE.
        if (!this.attendee?.accessCode.isNullOrEmpty() && editMode != Mode.CREATE) {
            layoutAccessCode.visibility = View.VISIBLE
            layoutAccessCode.setOnClickListener { copyAccessCode(it) }
            textViewAccessCode.text = this.attendee?.accessCode
        }
    }

    fun setListener(listener: AttendeeListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setShowsDialog(false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode) {
            if (resultCode == EditActivity.ListSelectActivity.resultOk && data != null) {
                // A missing extra becomes an empty string. Setting the fields then fires their
                // text watchers, so the picked values are validated and refreshed like typed
                // input.
                val name = data.getStringExtra(EditActivity.ListSelectActivity.nameExtra) ?: ""
                val email = data.getStringExtra(EditActivity.ListSelectActivity.emailExtra) ?: ""
                val phone = data.getStringExtra(EditActivity.ListSelectActivity.phoneExtra) ?: ""
                // Only phone, email and name are filled; the four leading fields are empty.
                fillFromContact(BaseContact("", "", "", "", phone, email, name))
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun fillFromContact(contact: BaseContact) {
        nameEditText.setText(contact.fullName)
        phoneEditText.setText(contact.phoneNumber)
        emailEditText.setText(contact.email)
    }

    private fun validateAll(showError: Boolean): Boolean {
        // Uses the non-short-circuit and, so all three validators run and every bad field shows
        // its error at once. For example, a blank name and a bad email both get marked, not just
        // the name.
        return validateName(showError) and validatePhone(showError) and validateEmail(showError)
    }

    private fun validateEmail(showError: Boolean): Boolean {
        val email = emailEditText.text?.toString()
        val valid = Validator.validator.isValidEmail(email)
        if (valid) {
            // A valid value clears any earlier error. An invalid one is marked only when showError
            // is true, but it still returns false either way.
            emailEditText.error = null
        } else if (showError) {
            emailEditText.error = requireContext().getString(R.string.virtual_meeting_attendee_dialog_attendee_validate_error_email)
        }
        return valid
    }

    private fun validateName(showError: Boolean): Boolean {
        val name = nameEditText.text?.toString()
        // Whitespace-only names count as empty, so "   " fails.
        val empty = name.isNullOrBlank()
        val valid = !empty
        if (valid) {
            nameEditText.error = null
        } else if (showError) {
            nameEditText.error = requireContext().getString(R.string.virtual_meeting_attendee_dialog_attendee_validate_error_name)
        }
        return valid
    }

    private fun validatePhone(showError: Boolean): Boolean {
        val phone = phoneEditText.text?.toString()

        // An empty phone passes without reaching the validator or changing the field's error
        // state.
        if (phone.isNullOrEmpty()) { //phones can be empty
            return true
        }

        val valid = Validator.validator.isValidPhone(phone)
        if (valid) {
            phoneEditText.error = null
        } else if (showError) {
            phoneEditText.error = requireContext().getString(R.string.virtual_meeting_attendee_dialog_attendee_validate_error_phone)
        }
        return valid
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        arguments?.let {
            // The arguments must hold a valid Mode name; newInstance always writes one.
            editMode = Mode.valueOf(it.getString(BUNDLE_KEY_EDIT_MODE, ""))
        }
        this.oldIndex = arguments?.getInt(BUNDLE_KEY_ATTENDEE_OLD_INDEX, -1) ?: -1
        val builder = AppSettings.createAlertDialogBuilder(requireContext())

        val view = requireActivity().layoutInflater.inflate(R.layout.diag_frag_edit_attendee_dialog, null, false)
        nameEditText = view.findViewById(R.id.attendeeName)
        phoneEditText = view.findViewById(R.id.attendeePhone)
        emailEditText = view.findViewById(R.id.attendeeEmail)
        layoutContacts = view.findViewById(R.id.flContacts)
        layoutAutoDialOut = view.findViewById(R.id.rlAutoDialOut)
        layoutOrganizer = view.findViewById(R.id.rlOrganizer)
        switchAutoDialOut = view.findViewById(R.id.scAutoDialOut)
        switchOrganizer = view.findViewById(R.id.scOrganizer)
        textTitle = view.findViewById(R.id.tvTitle)
        imageContacts = view.findViewById(R.id.ivContacts)
        layoutAccessCode = view.findViewById(R.id.rlAccessCode)
        textViewAccessCode = view.findViewById(R.id.tvAccessCode)

        // Only CREATE gets the create title; VIEW and EDIT show the attendee role string as the
        // title.
        textTitle.text = view.context.getString(when (editMode) {
            Mode.CREATE -> R.string.virtual_meeting_attendee_dialog_title_create
            else -> R.string.virtual_meeting_attendee_role_attendee
        })

        imageContacts.setColorFilter(requireContext().getColorCompat(R.color.colorPrimary))
        // All three watchers act after each change: they revalidate with errors shown and then
        // refresh the holder.
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                validateName(true)
                attendeeHolder.refresh()
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        phoneEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                validatePhone(true)
                attendeeHolder.refresh()
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                validateEmail(true)
                attendeeHolder.refresh()
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        layoutContacts.setOnClickListener { openContactPicker(it) }

        // Outside CREATE the text fields can't take focus or long-click, so they can't be typed
        // into or pasted into. The contacts icon is hidden, although its container still has a
        // click listener.
        if (editMode != Mode.CREATE) {
            imageContacts.visibility = View.GONE
            nameEditText.isFocusable = false
            nameEditText.isFocusableInTouchMode = false
            nameEditText.isLongClickable = false
            phoneEditText.isFocusable = false
            phoneEditText.isFocusableInTouchMode = false
            phoneEditText.isLongClickable = false
            emailEditText.isFocusable = false
            emailEditText.isFocusableInTouchMode = false
            emailEditText.isLongClickable = false
        } else {
            layoutAutoDialOut.setOnClickListener { toggleAutoDialOut(it) }
            layoutOrganizer.setOnClickListener { toggleOrganizer(it) }
        }

        builder.setView(view)
        // The null listener is replaced in setupDialog once the button exists.
        builder.setPositiveButton(R.string.virtual_meeting_attendee_dialog_ok, null)
        // CREATE gets Cancel and EDIT gets Remove; VIEW has only OK.
        if (editMode == Mode.CREATE) {
            builder.setNegativeButton(R.string.virtual_meeting_attendee_dialog_cancel, { di: DialogInterface, i: Int -> ignoreCancel(di, i) })
        }
        if (editMode == Mode.EDIT) {
            builder.setNeutralButton(R.string.virtual_meeting_create_attendee_remove,
                    { di: DialogInterface, i: Int -> onRemoveClicked(di, i) })
        }
        val alertDialog = builder.create()
        // Binding is deferred to show time; see onDialogShow.
        alertDialog.setOnShowListener { i -> onDialogShow(alertDialog, i) }


        return alertDialog
    }

    companion object {

        private const val BUNDLE_KEY_ATTENDEE = "bundle_key_attendee"
        private const val BUNDLE_KEY_ATTENDEE_OLD_INDEX = "bundle_key_attendee_old_index"
        private const val BUNDLE_KEY_EDIT_MODE = "bundle_key_edit_mode"

        private fun newInstance(mode: Mode, attendee: Attendee?, attendeeIndex: Int): EditAttendeeFragmentDialog {
            val frag = EditAttendeeFragmentDialog()
            val bundle = Bundle()
            // The mode is stored by name and read back with Mode.valueOf in onCreateDialog.
            bundle.putString(BUNDLE_KEY_EDIT_MODE, mode.name)
            bundle.putParcelable(BUNDLE_KEY_ATTENDEE, attendee)
            bundle.putInt(BUNDLE_KEY_ATTENDEE_OLD_INDEX, attendeeIndex)
            frag.arguments = bundle
            return frag
        }

        fun showIn(parent: Fragment, mode: Mode, attendee: Attendee?, attendeeIndex: Int, listener: AttendeeListener): EditAttendeeFragmentDialog {
            val childFragmentManager = parent.childFragmentManager
            val fragmentTransaction = childFragmentManager.beginTransaction()

            val tag = "EditAttendeeFragmentDialog"
            val prev = childFragmentManager.findFragmentByTag(tag)
            // Dismisses and removes any dialog still open under the same tag, in the same
            // transaction that shows the new one, so at most one of these dialogs is added at a
            // time.
            if (prev != null) {
                (prev as? BaseDialogFragment)?.dismissDialog()
                fragmentTransaction.remove(prev)
            }

            // Puts the transaction on the child back stack, so Back pops this dialog.
            fragmentTransaction.addToBackStack(tag)

            // Create and show the dialog.
            val newFragment = newInstance(mode, attendee, attendeeIndex)
            newFragment.setListener(listener)
            newFragment.show(fragmentTransaction, tag)
            return newFragment
        }
    }
}
