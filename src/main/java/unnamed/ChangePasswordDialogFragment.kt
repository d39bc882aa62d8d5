/*
 * An abstract dialog fragment that shows a change-password form with admin and user new/confirm
 * fields and leaves checking and saving to a ChangePasswordPresenter. The presenter arrives
 * through setPresenter and is started in onStart, so it should be set before the fragment starts.
 * onCreateDialog inflates the layout, builds the AlertDialog and wraps each input in a
 * PasswordField. Once shown, the buttons take the theme colour and submit closes only on success.
 */
package unnamed

import androidx.core.content.ContextCompat
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import com.welsanor.meetMe.R

abstract class ChangePasswordDialogFragment : BaseDialogFragment(), PasswordChangeListener {

    companion object {
        val TAG = ChangePasswordDialogFragment::class.java.simpleName
    }

    /**
     * Stays null until setPresenter runs; while null, start is skipped and submit never closes the
     * dialog.
     */
    private var presenter: ChangePasswordPresenter? = null
    private lateinit var dialog: AlertDialog
    private lateinit var adminNewPassword: PasswordField
    private lateinit var adminConfirmPassword: PasswordField
    private lateinit var userNewPassword: PasswordField
    private lateinit var userConfirmPassword: PasswordField

    // Falls back to the default theme colour when no theme resource is given
    private val themeColor get() = if (themeResId == 0) R.color.defaultTheme else themeResId

    override fun onStart() {
        super.onStart()
        presenter?.start()
    }

    /**
     * Colour resource id for the button text; 0 selects R.color.defaultTheme through themeColor.
     */
    abstract val themeResId: Int

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val view = LayoutInflater.from(activity).inflate(R.layout.fragment_change_password, null)

        // The positive handler here is replaced in the show listener; cancel keeps closing the
        // dialog.
        dialog = DialogFactory.newBuilder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.meetme_submit) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .setNegativeButton(R.string.meetme_cancel) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .create()

        // AlertDialog buttons exist only once the dialog is shown, so colouring and rewiring
        // happen here.
        dialog.setOnShowListener {
            val color = themeColor

            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(requireContext(), color))
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(requireContext(), color))
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setTextColor(ContextCompat.getColor(requireContext(), color))

            // Replaces the default dismissing listener so the dialog only closes after a successful change
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener {
                        // A false result or a missing presenter leaves the dialog open for the
                        // user to correct the input.
                        if (presenter?.changePassword(adminNewPassword, adminConfirmPassword, userNewPassword, userConfirmPassword) == true) {
                            dialog.dismiss()
                        }
                    }
        }

        // Assigned after the show listener is registered, which works because that listener first
        // runs after this method returns.
        adminNewPassword = PasswordField(edtPassword = view.findViewById(R.id.edtAdminNewPassword),
                tilPassword = view.findViewById(R.id.tilAdminNewPassword),
                validation = getString(R.string.please_input_password),
                textWatcher = true)

        adminConfirmPassword = PasswordField(edtPassword = view.findViewById(R.id.edtAdminConfirmPassword),
                tilPassword = view.findViewById(R.id.tilAdminConfirmPassword),
                validation = getString(R.string.please_input_password),
                textWatcher = true)

        userNewPassword = PasswordField(edtPassword = view.findViewById(R.id.edtUserNewPassword),
                tilPassword = view.findViewById(R.id.tilUserNewPassword),
                validation = getString(R.string.please_input_password),
                textWatcher = true)

        userConfirmPassword = PasswordField(edtPassword = view.findViewById(R.id.edtUserConfirmPassword),
                tilPassword = view.findViewById(R.id.tilUserConfirmPassword),
                validation = getString(R.string.please_input_password),
                textWatcher = true)

        // Back presses and outside touches no longer close the dialog, so cancel and a successful
        // submit are the ways out.
        this.isCancelable = false

        return dialog
    }


    override fun setPresenter(presenter: ChangePasswordPresenter) {
        this.presenter = presenter
    }

}
