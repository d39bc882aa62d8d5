/*
 * Provides the base screen for changing a password: it binds three password fields and the OK,
 * logout and back controls, copies the typed values into a RootChangePasswordViewModel when OK is
 * tapped, and mirrors that model's error, progress and completion LiveData back into the views.
 * getLayoutResId can choose another layout, which must hold the same view ids because initViews
 * looks them all up. A completed change leads straight into logout, which either asks
 * RootApplication to sign out or hands a logout result back to the caller.
 */
package org.linphone.setup

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity
import com.google.android.material.textfield.TextInputLayout
import welsanor.com.root.R
import org.linphone.RootApplication
import unnamed.EdgeToEdgeHelper
import unnamed.Logger
import unnamed.RootChangePasswordViewModel

abstract class RootChangePasswordActivity: FrsipBaseActivity() {

    companion object

    private lateinit var backButton: ImageButton
    private lateinit var btnOk: Button
    private lateinit var btnLogout: Button
    private lateinit var loadingView: RelativeLayout
    private lateinit var spinningWheel: AnimationDrawable
    private lateinit var spinningWheelHolder: ImageView
    private lateinit var loadingText: TextView
    private lateinit var textInputLayoutCurrentPassword: TextInputLayout
    private lateinit var textInputLayoutNewPassword: TextInputLayout
    private lateinit var textInputLayoutVerifyPassword: TextInputLayout

    /**
     * Created on first access with the application and owned by this activity instance; the back
     * handler, the OK listener and all observers share it.
     */
    private val viewModel: RootChangePasswordViewModel by lazy {
        RootChangePasswordViewModel(application)
    }

    /**
     * Must run after setContentView, since every lateinit field is filled here and the listeners
     * in onCreate use them; the spinner drawable comes from resources, not the layout.
     */
    private fun initViews() {
        backButton = findViewById(R.id.btnBack)
        btnOk = findViewById(R.id.btnOk)
        btnLogout = findViewById(R.id.btnLogout)
        loadingView = findViewById(R.id.loading_view)
        spinningWheel = resources.getDrawable(R.drawable.black_spining_progress_indicator) as AnimationDrawable
        spinningWheelHolder = findViewById(R.id.spinner)
        loadingText = findViewById(R.id.loading_text)

        textInputLayoutCurrentPassword = findViewById(R.id.textInputLayoutCurrentPassword)
        textInputLayoutNewPassword = findViewById(R.id.textInputLayoutNewPassword)
        textInputLayoutVerifyPassword = findViewById(R.id.textInputLayoutVerifyPassword)

        val intent = intent
        if (intent != null) {
            // When launched with FirstLogin true the back button is hidden; a missing extra counts
            // as false.
            val firstLogin = intent.getBooleanExtra("FirstLogin", false)
            backButton.visibility = if (firstLogin) View.GONE else View.VISIBLE
        }
    }

    /**
     * With RootApplication the sign-out is delegated and this screen stays open under the loading
     * overlay; otherwise the caller gets RESULT_OK with a logout extra and must act on it itself.
     */
    fun logout() {
        if (application is RootApplication) {
            Logger.info("execute Logout force RootApplication")

            // Show the loading view while signing out
            setLoading(true, "")
            (application as RootApplication).requestSignOut(true)
        } else {
            val intent = Intent()
            intent.putExtra("logout", true)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    /**
     * OK is disabled while the overlay shows so a change can't be submitted twice; the animation
     * is attached only while running and detached again on hide.
     */
    fun setLoading(show: Boolean, text: String?) {
        if (show) {
            btnOk.isEnabled = false
            loadingView.visibility = View.VISIBLE
            loadingText.text = text
            spinningWheelHolder.setImageDrawable(spinningWheel)
            spinningWheel.start()
        } else {
            btnOk.isEnabled = true
            loadingView.visibility = View.GONE
            spinningWheel.stop()
            spinningWheelHolder.setImageDrawable(null)
        }
    }

    /**
     * System back is swallowed while canGoBack is false; the back button and a completed change
     * set it true first.
     */
    override fun onBackPressed() {
        if (viewModel.canGoBack) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EdgeToEdgeHelper.applyInsetPadding = true

        // A layout id of 0 falls back to the default change-password layout.
        var resId = getLayoutResId()
        if (resId == 0) {
            resId = R.layout.activity_change_password
        }
        setContentView(resId)

        initViews()

        backButton.setOnClickListener {
            viewModel.canGoBack = true
            onBackPressed()
        }
        btnLogout.setOnClickListener {
            logout()
        }
        btnOk.setOnClickListener {
            // Fields are copied on every tap, so canSubmit judges what is typed now rather than
            // earlier values.
            viewModel.currentPassword = textInputLayoutCurrentPassword.editText?.text.toString()
            viewModel.newPassword = textInputLayoutNewPassword.editText?.text.toString()
            viewModel.verifyPassword = textInputLayoutVerifyPassword.editText?.text.toString()

            if (viewModel.canSubmit()) {
                viewModel.submit()
            }
        }

        viewModel.currentPasswordError.observe(this) { textInputLayoutCurrentPassword.error = it }
        viewModel.newPasswordError.observe(this) { textInputLayoutNewPassword.error = it }
        viewModel.verifyPasswordError.observe(this) { textInputLayoutVerifyPassword.error = it }
        // The changing flag drives the overlay both ways, with the changing-password label while
        // true.
        viewModel.changing.observe(this) { setLoading(it, getString(R.string.changing_password)) }
        viewModel.passwordChanged.observe(this) {
            if (it) {
                // canGoBack is opened before logout so a later back press is no longer swallowed.
                viewModel.canGoBack = true
                logout()
            }
        }

        // Each watcher clears its field's error as soon as the user edits it, so an old validation
        // or server message doesn't stay under new text.
        textInputLayoutNewPassword.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(s: Editable?) {
                textInputLayoutNewPassword.error = null
            }
        })

        textInputLayoutCurrentPassword.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(s: Editable?) {
                textInputLayoutCurrentPassword.error = null
            }
        })

        textInputLayoutVerifyPassword.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(s: Editable?) {
                textInputLayoutVerifyPassword.error = null
            }
        })
    }
}
