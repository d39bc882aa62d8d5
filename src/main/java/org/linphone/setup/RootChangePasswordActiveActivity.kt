/*
 * Screen where the user types the current, new and repeated password and sends them to a
 * ChangePasswordViewModel when confirm is tapped. onCreate installs the layout, then the toolbar,
 * then binds views, and only then registers listeners, because the listeners read the lateinit
 * views. From then on the view model's LiveData drives the screen: per-field error text, the
 * loading overlay and leaving the screen once the change succeeds. Editing a field clears the
 * error shown on it.
 */
package org.linphone.setup

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity
import com.google.android.material.textfield.TextInputLayout

import welsanor.com.root.R

import org.linphone.ui.ViewTooltip

import unnamed.ChangePasswordViewModel
import unnamed.EdgeToEdgeHelper

/**
 * A {@link FrsipBaseActivity} subclass that handles changing the user's password.
 *
 */
class RootChangePasswordActiveActivity : FrsipBaseActivity() {

    /**
     * These views are assigned in setupToolbar and bindViews; reading any of them before onCreate
     * runs those steps throws UninitializedPropertyAccessException.
     */
    lateinit var loadingView: RelativeLayout
    lateinit var spinningWheelHolder: ImageView
    lateinit var spinningWheel: AnimationDrawable
    lateinit var loadingText: TextView
    lateinit var toolbar: Toolbar
    lateinit var infoImageView: ImageView
    lateinit var confirmTextView: TextView
    lateinit var cbRemoteWipe: CheckBox
    lateinit var textInputLayoutCurrentPassword: TextInputLayout
    lateinit var textInputLayoutNewPassword: TextInputLayout
    lateinit var textInputLayoutVerifyPassword: TextInputLayout

    /**
     * Built on first access, which happens in setupListeners; it is constructed directly from the
     * application, so each activity instance gets its own.
     */
    val viewModel: ChangePasswordViewModel by lazy { ChangePasswordViewModel(application) }

    override fun getLayoutResId() = R.layout.activity_change_password_active

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView so the flag is already false when the layout is installed.
        EdgeToEdgeHelper.applyInsetPadding = false
        setContentView(getLayoutResId())
        // Order matters: setupListeners reads views that only setupToolbar and bindViews assign.
        setupToolbar()
        bindViews()
        setupListeners()
    }

    /**
     * Invoked when the user taps the up button on the top toolbar.
     *
     * @return {@code true} to show that the tap event was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar up button through the back dispatcher, so it behaves like a system
        // back press.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * Sets this {@link #toolbar} to be the support action bar and configures its display options.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // supportActionBar is nullable, so the display options are applied only when a bar is
        // present.
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }
    }

    /**
     * Finds the views from the views associated by their respective IDs and assigns them to the
     * member properties of this {@link RootChangePasswordActiveActivity}.
     */
    private fun bindViews() {
        loadingView = findViewById(R.id.loading_view)
        // One shared AnimationDrawable that setLoading starts and stops; the cast throws
        // ClassCastException if the resource is not an animation list.
        spinningWheel = resources.getDrawable(R.drawable.black_spining_progress_indicator) as AnimationDrawable
        spinningWheelHolder = findViewById(R.id.spinner)
        loadingText = findViewById(R.id.loading_text)
        confirmTextView = findViewById(R.id.tv_confirm)
        textInputLayoutCurrentPassword = findViewById(R.id.textInputLayoutCurrentPassword)
        textInputLayoutNewPassword = findViewById(R.id.textInputLayoutNewPassword)
        textInputLayoutVerifyPassword = findViewById(R.id.textInputLayoutVerifyPassword)
        cbRemoteWipe = findViewById(R.id.cb_remote_wipe)
        infoImageView = findViewById(R.id.iv_info)
    }

    /**
     * Registers click and text change listeners to handle user interaction.
     */
    fun setupListeners() {
        confirmTextView.setOnClickListener {
            // If a layout has no EditText, the null-safe chain gives null and toString turns it
            // into the text "null".
            viewModel.currentPassword = textInputLayoutCurrentPassword.editText?.text.toString()
            viewModel.newPassword = textInputLayoutNewPassword.editText?.text.toString()
            viewModel.verifyPassword = textInputLayoutVerifyPassword.editText?.text.toString()
            // The checkbox is copied only when the view model asks for it; otherwise isRemoteWipe
            // keeps whatever value it already had.
            if (viewModel.isRemoteWipeRequired) {
                viewModel.isRemoteWipe = cbRemoteWipe.isChecked
            }
            // submit runs only after canSubmit returns true for the values just copied in.
            if (viewModel.canSubmit()) {
                viewModel.submit()
            }
        }

        // Each error LiveData is observed with this activity as lifecycle owner and sets the text
        // on its matching field.
        viewModel.currentPasswordError.observe(this) { errorMessage: String ->
            textInputLayoutCurrentPassword.error = errorMessage
        }

        viewModel.newPasswordError.observe(this) { errorMessage: String ->
            textInputLayoutNewPassword.error = errorMessage
        }

        viewModel.verifyPasswordError.observe(this) { errorMessage: String ->
            textInputLayoutVerifyPassword.error = errorMessage
        }

        // true shows the overlay and disables confirm; false hides it, so confirm cannot be tapped
        // again during a request.
        viewModel.changingPassword.observe(this) { isChangingPassword: Boolean ->
            setLoading(isChangingPassword, getString(R.string.changing_password))
        }

        viewModel.passwordChanged.observe(this) { isPasswordChanged: Boolean ->
            if (isPasswordChanged) {
                // The view model is flagged as handled before the activity leaves.
                viewModel.passwordChangeHandled = true
                onBackPressed()
            }
        }

        // A plain tap is forwarded to the long-click handler, so both gestures open the same
        // tooltip.
        infoImageView.setOnClickListener { infoImageView.performLongClick() }

        infoImageView.setOnLongClickListener {
            // The tooltip hides by itself after 5000 ms or when tapped; returning true marks the
            // long click as consumed.
            ViewTooltip.Companion.create(this, infoImageView)
                    .setAutoHide(true, 5000)
                    .setCorner(30)
                    .setPosition(ViewTooltip.Position.BOTTOM)
                    .setText(resources.getString(R.string.remote_wipe_info))
                    .setColor(resources.getColor(R.color.tooltip_color))
                    .setTextColor(Color.WHITE)
                    .setDuration(300)
                    .setClickToHide(true)
                    .show()
            true
        }

        textInputLayoutNewPassword.editText?.addTextChangedListener(object : TextWatcher {
            // Clears the field's error as soon as its text changes, so a stale message does not
            // stay while the user corrects it.
            override fun afterTextChanged(editable: Editable) {
                textInputLayoutNewPassword.error = null
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })

        textInputLayoutCurrentPassword.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                textInputLayoutCurrentPassword.error = null
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })

        textInputLayoutVerifyPassword.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                textInputLayoutVerifyPassword.error = null
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })
    }

    /**
     * Shows or hides the loading overlay and toggles the confirm button accordingly.
     */
    fun setLoading(isLoading: Boolean, message: String) {
        // Showing sets the drawable before starting it; hiding stops it before clearing the image,
        // so the shared animation never keeps running off screen.
        if (isLoading) {
            confirmTextView.isEnabled = false
            loadingView.visibility = View.VISIBLE
            loadingText.text = message
            spinningWheelHolder.setImageDrawable(spinningWheel)
            spinningWheel.start()
        } else {
            confirmTextView.isEnabled = true
            loadingView.visibility = View.GONE
            spinningWheel.stop()
            spinningWheelHolder.setImageDrawable(null)
        }
    }
}
