/*
 * Shows an editable contact form and acts as a thin view over a view model, which owns the data,
 * the validation and the saving. onCreate reads the launch extras, passes them to the view model
 * and then subscribes to its LiveData: form contents, section expansion, field errors, scroll
 * requests, the confirm-save prompt and the finish signal. Typing reaches the view model through
 * text watchers it supplies. The done button and back navigation both read every field into a
 * fresh Contact and hand it to the view model. The screen closes only when that work emits a save
 * success or the user picks discard in the prompt.
 */
package com.welsanor.contacts.refactor.edit

import android.animation.LayoutTransition
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.welsanor.contacts.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.Contact
import unnamed.ContactEditorBinding
import unnamed.EdgeToEdgeHelper
import unnamed.EventObserver

/**
 * Activity that hosts the contact editor UI and wires it to a [ContactEditorViewModel].
 */
class ContactEditorActivity : AppCompatActivity() {

    /**
     * Resolved lazily by Koin's viewModel delegate, so the same instance is reused while the
     * activity is recreated and its LiveData is kept across that.
     */
    private val viewModel: ContactEditorViewModel by viewModel()

    /**
     * Assigned in onCreate before anything reads it. The menu, back and populateFields paths all
     * dereference it, so it must stay set before the first observer can fire.
     */
    lateinit var binding: ContactEditorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.applyInsetPadding = true
        binding = ContactEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // Pull-to-refresh is switched off for the user. The spinner is still shown and hidden by
        // the refreshing observer further down.
        binding.swipeRefresh.isEnabled = false
        // Missing extras are tolerated: the mode defaults to 0, and the id or number arrive as
        // null. For example, an intent built from a null contact carries only mode 0, so the view
        // model gets (0, null, null).
        viewModel.initialize(
            intent.getIntExtra(KEY_MODE, 0),
            intent.getStringExtra(KEY_CONTACT_ID),
            intent.getStringExtra(KEY_CONTACT_NUMBER),
        )

        viewModel.titleResValue.observe(this) {
            supportActionBar?.title = getString(it)
        }

        // LiveData delivers only once the activity is started, which is after the watchers at the
        // end of onCreate are attached. So each setText in populateFields also runs those
        // watchers.
        viewModel.contactDataState.observe(this) {
            it.populateFields()
        }

        binding.firstSectionToggle.setOnClickListener {
            viewModel.toggleFirstSection()
        }

        viewModel.firstSectionExpandedState.observe(this) {
            // Each emission starts its own coroutine in lifecycleScope, which is cancelled if the
            // activity is destroyed during the 150 ms delay.
            lifecycleScope.launch {
                binding.firstArrow.setImageResource(if (it) R.drawable.baseline_expand_less_black
                                                    else R.drawable.baseline_expand_more_black)
                // Expanding hides all four fields with the transition removed, so the hiding is
                // not animated. After 150 ms it installs a new LayoutTransition and shows them, so
                // only the reveal animates.
                if (it) {
                    binding.firstContainer.layoutTransition = null
                    binding.firstFieldA.visibility = View.INVISIBLE
                    binding.firstFieldB.visibility = View.INVISIBLE
                    binding.firstFieldC.visibility = View.INVISIBLE
                    binding.firstFieldD.visibility = View.INVISIBLE
                    delay(150)
                    binding.firstContainer.layoutTransition = LayoutTransition()
                    binding.firstFieldC.visibility = View.VISIBLE
                    binding.firstFieldD.visibility = View.VISIBLE
                    binding.firstFieldA.visibility = View.VISIBLE
                    binding.firstFieldB.visibility = View.VISIBLE
                } else {
                    binding.firstContainer.layoutTransition = null
                    binding.firstFieldA.visibility = View.INVISIBLE
                    binding.firstFieldB.visibility = View.INVISIBLE
                    binding.firstFieldC.visibility = View.GONE
                    binding.firstFieldD.visibility = View.GONE
                    delay(150)
                    binding.firstContainer.layoutTransition = LayoutTransition()
                    binding.firstFieldA.visibility = View.VISIBLE
                    binding.firstFieldB.visibility = View.VISIBLE
                }
            }
        }

        binding.firstSectionButton.setOnClickListener {
            viewModel.toggleSecondSection()
        }

        // Same expand and collapse pattern as the first section with five fields. When collapsed,
        // only field A comes back after the delay.
        viewModel.secondSectionExpandedState.observe(this) {
            lifecycleScope.launch {
                binding.secondArrow.setImageResource(if (it) R.drawable.baseline_expand_less_black
                                                     else R.drawable.baseline_expand_more_black)
                if (it) {
                    binding.secondContainer.layoutTransition = null
                    binding.secondFieldA.visibility = View.INVISIBLE
                    binding.secondFieldB.visibility = View.INVISIBLE
                    binding.secondFieldC.visibility = View.INVISIBLE
                    binding.secondFieldD.visibility = View.INVISIBLE
                    binding.secondFieldE.visibility = View.INVISIBLE
                    delay(150)
                    binding.secondContainer.layoutTransition = LayoutTransition()
                    binding.secondFieldA.visibility = View.VISIBLE
                    binding.secondFieldB.visibility = View.VISIBLE
                    binding.secondFieldC.visibility = View.VISIBLE
                    binding.secondFieldD.visibility = View.VISIBLE
                    binding.secondFieldE.visibility = View.VISIBLE
                } else {
                    binding.secondContainer.layoutTransition = null
                    binding.secondFieldA.visibility = View.INVISIBLE
                    binding.secondFieldB.visibility = View.GONE
                    binding.secondFieldC.visibility = View.GONE
                    binding.secondFieldD.visibility = View.GONE
                    binding.secondFieldE.visibility = View.GONE
                    delay(150)
                    binding.secondContainer.layoutTransition = LayoutTransition()
                    binding.secondFieldA.visibility = View.VISIBLE
                }
            }
        }

        // Writes the delivered number into the phone field. That fires the phone watcher like any
        // other edit.
        viewModel.smsNumberEventState.observe(this, EventObserver<String> {
            binding.phoneEdit.setText(it)
        })

        binding.thirdSectionButton.setOnClickListener {
            viewModel.toggleThirdSection()
        }

        // Same pattern again with three fields. When collapsed, only field A remains visible.
        viewModel.thirdSectionExpandedState.observe(this) {
            lifecycleScope.launch {
                binding.thirdArrow.setImageResource(if (it) R.drawable.baseline_expand_less_black
                                                    else R.drawable.baseline_expand_more_black)
                if (it) {
                    binding.thirdContainer.layoutTransition = null
                    binding.thirdFieldA.visibility = View.INVISIBLE
                    binding.thirdFieldB.visibility = View.INVISIBLE
                    binding.thirdFieldC.visibility = View.INVISIBLE
                    delay(150)
                    binding.thirdContainer.layoutTransition = LayoutTransition()
                    binding.thirdFieldA.visibility = View.VISIBLE
                    binding.thirdFieldB.visibility = View.VISIBLE
                    binding.thirdFieldC.visibility = View.VISIBLE
                } else {
                    binding.thirdContainer.layoutTransition = null
                    binding.thirdFieldA.visibility = View.INVISIBLE
                    binding.thirdFieldB.visibility = View.GONE
                    binding.thirdFieldC.visibility = View.GONE
                    delay(150)
                    binding.thirdContainer.layoutTransition = LayoutTransition()
                    binding.thirdFieldA.visibility = View.VISIBLE
                }
            }
        }

        viewModel.messageState.observe(this) {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }

        // Each error observer follows the same rule: a non-empty string shows the message, while
        // null or "" clears it and turns the error state off.
        viewModel.nameErrorState.observe(this) {
            binding.firstNameLayout.error = it
            binding.firstNameLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        // Both numberErrorState and phoneErrorState write to phoneLayout, so whichever emitted
        // most recently decides the message shown there.
        viewModel.numberErrorState.observe(this) {
            binding.phoneLayout.error = it
            binding.phoneLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.phoneErrorState.observe(this) {
            binding.phoneLayout.error = it
            binding.phoneLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.mobileErrorState.observe(this) {
            binding.jobTitleLayout.error = it
            binding.jobTitleLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.otherErrorState.observe(this) {
            binding.noteLayout.error = it
            binding.noteLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.contactsErrorState.observe(this) {
            binding.primaryPhoneLayout.error = it
            binding.primaryPhoneLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.secondaryContactsErrorState.observe(this) {
            binding.altPhoneLayout.error = it
            binding.altPhoneLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.altErrorState.observe(this) {
            binding.addressLayout.error = it
            binding.addressLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        viewModel.emailErrorState.observe(this) {
            binding.emailLayout.error = it
            binding.emailLayout.isErrorEnabled = !it.isNullOrEmpty()
        }

        // Posting defers the scroll until queued layout work on the scroll view has run. This one
        // jumps to the top of the form.
        viewModel.nameMissingEventState.observe(this, EventObserver<Boolean> {
            binding.scrollView.post {
                binding.scrollView.scrollTo(0, 0)
            }
        })

        viewModel.invalidExtraEventState.observe(this, EventObserver<Boolean> {
            binding.scrollView.post {
                // Scrolls to the bottom edge of jobTitleEdit, measured in its parent's
                // coordinates.
                binding.scrollView.scrollTo(0, binding.jobTitleEdit.bottom)
            }
        })

        viewModel.emailEventState.observe(this, EventObserver<Boolean> {
            binding.scrollView.post {
                binding.scrollView.scrollTo(0, binding.bottomAnchor.bottom)
            }
        })

        // The only path where a save leads to closing the screen.
        viewModel.saveSuccessState.observe(this, EventObserver<Boolean> {
            finish()
        })

        // Yes saves the exact Contact carried by the event, not a fresh read of the fields.
        // Discard closes without saving. Cancelling the dialog any other way leaves the editor
        // open.
        viewModel.contactEventState.observe(this, EventObserver<Contact> { contact ->
            val alertDialog = AlertDialog.Builder(this, android.R.style.ThemeOverlay_Material_Dialog_Alert)
            alertDialog.setMessage(R.string.do_you_want_to_save_changes)
            alertDialog.setPositiveButton(R.string.yes) { _, _ ->
                viewModel.saveContact(contact)
            }
            alertDialog.setNegativeButton(R.string.discard) { _, _ ->
                finish()
            }
            val dialog = alertDialog.create()
            dialog.show()
        })

        viewModel.refreshing.observe(this) {
            binding.swipeRefresh.isRefreshing = it
        }

        // Only these seven fields get view-model watchers; the rest are read only when the contact
        // is built on done or back. Each create call supplies the watcher for one field.
        binding.firstNameEdit.addTextChangedListener(viewModel.createFirstNameWatcher())

        binding.lastNameEdit.addTextChangedListener(viewModel.createLastNameWatcher())

        binding.nicknameEdit.addTextChangedListener(viewModel.createOtherNameWatcher())

        binding.phoneEdit.addTextChangedListener(viewModel.createPhoneWatcher())

        binding.emailEdit.addTextChangedListener(viewModel.createEmailWatcher())

        binding.primaryPhoneEdit.addTextChangedListener(viewModel.createDigitsWatcher())

        binding.altPhoneEdit.addTextChangedListener(viewModel.createSecondaryDigitsWatcher())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_contact_editor, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The toolbar up arrow goes through onBackPressed, so it gets the same unsaved-changes check
     * as the system back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            // The contact is built from the current text of every field. The two SMS parts are
            // joined by formatSmsNumber. The activity does not finish here; that waits for
            // saveSuccessState.
            R.id.menuDone -> viewModel.saveContact(
                Contact(
                    firstName = binding.firstNameEdit.text.toString(),
                    middleName = binding.middleNameEdit.text.toString(),
                    lastName = binding.lastNameEdit.text.toString(),
                    nickname = binding.nicknameEdit.text.toString(),
                    company = binding.companyEdit.text.toString(),
                    jobTitle = binding.jobTitleEdit.text.toString(),
                    number = binding.phoneEdit.text.toString(),
                    smsNumber = viewModel.formatSmsNumber(
                        binding.primaryPhoneEdit.text.toString(),
                        binding.altPhoneEdit.text.toString()
                    ),
                    country = binding.countryEdit.text.toString(),
                    city = binding.cityEdit.text.toString(),
                    postalCode = binding.postalCodeEdit.text.toString(),
                    address = binding.addressEdit.text.toString(),
                    email = binding.emailEdit.text.toString(),
                    note = binding.noteEdit.text.toString(),
                    website = binding.websiteEdit.text.toString(),
                    birthday = binding.birthdayEdit.text.toString(),
                )
            )
        }
        // The super result is returned even when the item was handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so back never closes the screen directly. Closing depends on
     * checkContact leading to a save success or the discard choice in the prompt.
     */
    override fun onBackPressed() {
        viewModel.checkContact(
            Contact(
                firstName = binding.firstNameEdit.text.toString(),
                middleName = binding.middleNameEdit.text.toString(),
                lastName = binding.lastNameEdit.text.toString(),
                nickname = binding.nicknameEdit.text.toString(),
                company = binding.companyEdit.text.toString(),
                jobTitle = binding.jobTitleEdit.text.toString(),
                number = binding.phoneEdit.text.toString(),
                smsNumber = viewModel.formatSmsNumber(
                    binding.primaryPhoneEdit.text.toString(),
                    binding.altPhoneEdit.text.toString()
                ),
                country = binding.countryEdit.text.toString(),
                city = binding.cityEdit.text.toString(),
                postalCode = binding.postalCodeEdit.text.toString(),
                address = binding.addressEdit.text.toString(),
                email = binding.emailEdit.text.toString(),
                note = binding.noteEdit.text.toString(),
                website = binding.websiteEdit.text.toString(),
                birthday = binding.birthdayEdit.text.toString(),
            )
        )
    }

    /**
     * Fills every form field from the contact. smsNumber is split in two: parseCountryCode fills
     * primaryPhoneEdit, and stripCountryCode fills altPhoneEdit. This mirrors how formatSmsNumber
     * joins those two fields when a contact is built.
     */
    private fun Contact.populateFields() {
        binding.firstNameEdit.setText(firstName)
        binding.middleNameEdit.setText(middleName)
        binding.lastNameEdit.setText(lastName)
        binding.nicknameEdit.setText(nickname)
        binding.companyEdit.setText(company)
        binding.jobTitleEdit.setText(jobTitle)
        binding.phoneEdit.setText(number)
        binding.emailEdit.setText(email)
        binding.websiteEdit.setText(website)
        binding.addressEdit.setText(address)
        binding.postalCodeEdit.setText(postalCode)
        binding.noteEdit.setText(note)
        binding.cityEdit.setText(city)
        binding.countryEdit.setText(country)
        binding.birthdayEdit.setText(birthday)
        binding.primaryPhoneEdit.setText(viewModel.parseCountryCode(smsNumber))
        binding.altPhoneEdit.setText(viewModel.stripCountryCode(smsNumber))
    }

    companion object {

        /**
         * The keys are prefixed with the class's full name and are private, so callers must go
         * through start or createIntent to set them.
         */
        private const val KEY_MODE =
            "com.welsanor.contacts.refactor.edit.ContactEditorActivity.MODE"
        private const val KEY_CONTACT_ID =
            "com.welsanor.contacts.refactor.edit.ContactEditorActivity.CONTACT_ID"
        private const val KEY_CONTACT_NUMBER =
            "com.welsanor.contacts.refactor.edit.ContactEditorActivity.CONTACT_NUMBER"

        fun start(context: Context, contact: Contact? = null) {
            context.startActivity(createIntent(context, contact))
        }

        @JvmStatic
        fun startWithNumber(context: Context, number: String) {
            // The number is wrapped in a Contact with only number given, so createIntent decides
            // the mode from that Contact's id and number.
            start(context, Contact(number = number))
        }

        /**
         * The id takes precedence over the number. A null contact gives mode 0. A non-empty id
         * gives mode 1 plus the id. Otherwise a non-empty number gives mode 0 plus the number. A
         * contact whose id and number are both empty adds no extras, so initialize receives (0,
         * null, null), the same as a null contact.
         */
        fun createIntent(context: Context, contact: Contact?): Intent {
            return Intent(context, ContactEditorActivity::class.java).apply {
                if (contact == null) {
                    putExtra(KEY_MODE, 0)
                } else if (contact.id.isNotEmpty()) {
                    putExtra(KEY_MODE, 1)
                    putExtra(KEY_CONTACT_ID, contact.id)
                } else if (contact.number.isNotEmpty()) {
                    putExtra(KEY_MODE, 0)
                    putExtra(KEY_CONTACT_NUMBER, contact.number)
                }
            }
        }
    }
}
