/*
 * Builds the invite dialog from a layout with a number field and three buttons, then forwards the
 * choice to an InvitePresenter set beforehand; with no presenter, the buttons only close the
 * dialog.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.welsanor.meetMe.R

/**
 * The invite dialog of the conference details: a number to call into the conference, or a pick
 * from the contacts. Subclasses give the colour of its buttons.
 */
abstract class ConferenceParticipantsProvider : BaseDialogFragment() {

    companion object {
        /**
         * Names this base class, so every subclass gets the same value.
         */
        val tag: String = ConferenceParticipantsProvider::class.java.simpleName
    }

    private var presenter: InvitePresenter? = null

    /** A colour resource; 0 means the default theme colour. */
    abstract fun getThemeColorRes(): Int

    fun setPresenter(presenter: InvitePresenter) {
        this.presenter = presenter
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // No parent exists yet for a dialog's content, hence the null.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_invite_participant, null)
        val numberText = view.findViewById<EditText>(R.id.edtNumber)
        val dialog = DialogFactory.newBuilder(requireContext())
            .setTitle(R.string.meetme_invite_participant)
            .setView(view)
            .setPositiveButton(R.string.meetme_invite) { _, _ -> presenter?.invite(numberText.text.toString().trim()) }
            .setNeutralButton(R.string.meetme_invite_from_contacts) { _, _ -> presenter?.openContacts() }
            .setNegativeButton(R.string.meetme_cancel, null)
            .create()
        // The buttons exist only once the dialog is shown, so they are coloured here. getButton
        // can return null, and the cast needs the builder to make an androidx AlertDialog.
        dialog.setOnShowListener {
            val color = ContextCompat.getColor(requireContext(),
                if (getThemeColorRes() == 0) R.color.defaultTheme else getThemeColorRes())
            listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)
                .forEach { (dialog as AlertDialog).getButton(it)?.setTextColor(color) }
        }
        return dialog
    }
}
