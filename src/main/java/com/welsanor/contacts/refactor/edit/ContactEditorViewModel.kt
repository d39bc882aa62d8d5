/*
 * Backs the add/edit contact screen. initialize stores the mode, picks the title and, in mode 1,
 * loads the stored contact, whose contents decide which of the three sections start expanded. Text
 * watchers from the create*Watcher methods keep per-field validity flags and the sets of filled
 * name and number fields current. validateContact reads that shared state to post error strings
 * and one-shot events. saveContact builds a new Contact2 from the loaded and edited data and sends
 * it through the repository, add or update by mode. The SMS helpers split and join numbers written
 * as "+(code)number".
 */
package com.welsanor.contacts.refactor.edit

import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.viewmodel.BaseContactViewModel
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.profile.Profile
import kotlinx.coroutines.launch
import unnamed.Contact2
import unnamed.Event
import unnamed.copy
import unnamed.merge
import java.util.HashSet

/**
 * ViewModel for the contact editor.
 */
class ContactEditorViewModel(private val contactsRepository: ContactsRepository) : BaseContactViewModel(contactsRepository) {

    /**
     * 0 means add. initialize and fetch treat only 1 as edit, but saveContact and checkContact
     * treat any non-zero value as edit.
     */
    private var mode: Int = 0
    /**
     * Set only by a successful fetchContactDetails, so it stays null in add mode and after a
     * failed load.
     */
    private var originalContact: Contact2? = null

    // Validation flags
    private var phoneValid = true
    /**
     * All flags start true, so a field the user never touches passes validation. Only its watcher
     * can turn a flag false.
     */
    private var mobileValid = true
    private var otherValid = true
    private var primaryDigitsValid = true
    private var secondaryDigitsValid = true
    private var altDigitsValid = true
    private var emailValid = true

    /**
     * Holds the names ("phone", "other", "mobile") of number fields that are currently non-empty.
     * Because it is a set, repeated edits of one field count once, and validateContact needs at
     * least one entry.
     */
    private var phoneNumbers = HashSet<String>()
    /**
     * Same presence tracking for the "first", "other" and "last" name fields.
     */
    private var nameFields = HashSet<String>()

    /**
     * Read-only views of the private MutableLiveData below, so only this ViewModel can post
     * values.
     */
    val firstSectionExpandedState: LiveData<Boolean> get() = firstSectionExpanded
    val secondSectionExpandedState: LiveData<Boolean> get() = secondSectionExpanded
    val thirdSectionExpandedState: LiveData<Boolean> get() = thirdSectionExpanded
    val titleResValue: LiveData<Int> get() = titleRes
    val contactDataState: LiveData<Contact2> get() = contactData
    val messageState: LiveData<String> get() = messageLive
    val nameErrorState: LiveData<String> get() = nameError
    val numberErrorState: LiveData<String> get() = numberError
    val phoneErrorState: LiveData<String> get() = phoneError
    val contactsErrorState: LiveData<String> get() = contactsError
    val mobileErrorState: LiveData<String> get() = mobileError
    val otherErrorState: LiveData<String> get() = otherError
    val secondaryContactsErrorState: LiveData<String> get() = secondaryContactsError
    val altErrorState: LiveData<String> get() = altError
    val emailErrorState: LiveData<String> get() = emailError
    val nameMissingEventState: LiveData<Event<Boolean>> get() = nameMissingEvent
    val invalidExtraEventState: LiveData<Event<Boolean>> get() = invalidExtraEvent
    val emailEventState: LiveData<Event<Boolean>> get() = emailEvent
    val saveSuccessState: LiveData<Event<Boolean>> get() = saveSuccessEvent
    val contactEventState: LiveData<Event<Contact2>> get() = contactEvent
    val smsNumberEventState: LiveData<Event<String>> get() = smsNumberEvent

    // Request factories used by addContact and editContact
    private var defaultAdd: (Contact2) -> (suspend () -> Result<Contact2>) = { contact: Contact2 -> { contactsRepository.saveContact(contact) } }
    /**
     * Both factories are vars, so they can be reassigned. addContact and editContact build a
     * request from whichever is set at call time and invoke it inside a coroutine.
     */
    private var defaultUpdate: (Contact2) -> (suspend () -> Result<Boolean>) = { contact: Contact2 -> { contactsRepository.updateContact(contact) } }

    //Toggle for First,Second and Third sections
    private val firstSectionExpanded = MutableLiveData<Boolean>()
    /**
     * These start with no value. The toggle methods treat null as collapsed, so the first toggle
     * expands.
     */
    private val thirdSectionExpanded = MutableLiveData<Boolean>()
    private val secondSectionExpanded = MutableLiveData<Boolean>()

    private val titleRes = MutableLiveData<Int>()
    private val contactData = MutableLiveData<Contact2>()
    private val messageLive = MutableLiveData<String>()

    // Error LiveData
    private val nameError = MutableLiveData<String>()
    private val numberError = MutableLiveData<String>()
    private val phoneError = MutableLiveData<String>()
    private val contactsError = MutableLiveData<String>()
    private val mobileError = MutableLiveData<String>()
    private val otherError = MutableLiveData<String>()
    private val secondaryContactsError = MutableLiveData<String>()
    private val altError = MutableLiveData<String>()
    private val emailError = MutableLiveData<String>()

    // Events
    private val nameMissingEvent = MutableLiveData<Event<Boolean>>()
    private val invalidExtraEvent = MutableLiveData<Event<Boolean>>()
    private val emailEvent = MutableLiveData<Event<Boolean>>()
    private val saveSuccessEvent = MutableLiveData<Event<Boolean>>()
    private val contactEvent = MutableLiveData<Event<Contact2>>()
    private val smsNumberEvent = MutableLiveData<Event<String>>()

    fun initialize(mode: Int, contactId: String?, smsNumber: String?) {
        this.mode = mode

        // Any mode other than 0 gets the edit title.
        titleRes.value = if (mode == 0) R.string.add_contact else R.string.edit_contact

        //fetch contact details for contact editor
        if (mode == 1 && contactId != null) {
            // An id passed in mode 0 is ignored, and mode 1 without an id loads nothing.
            fetchContactDetails(contactId)
        }
        if (smsNumber != null) {
            // Wrapped in Event so an observer acts on the incoming SMS number once.
            smsNumberEvent.value = Event(smsNumber)
        }
    }

    /**
     * Toggle the expanded state of a section.
     */
    fun toggleFirstSection() {
        // null ?: true turns an unset state into expanded. After that the value flips on each
        // call.
        firstSectionExpanded.value = firstSectionExpanded.value?.not() ?: true
    }

    fun toggleSecondSection() {
        secondSectionExpanded.value = secondSectionExpanded.value?.not() ?: true
    }

    fun toggleThirdSection() {
        thirdSectionExpanded.value = thirdSectionExpanded.value?.not() ?: true
    }

    fun fetchContactDetails(id: String) {
        // viewModelScope cancels this load if the ViewModel is cleared before the repository
        // returns.
        viewModelScope.launch {
            val result = contactsRepository.getContact(id)
            handleResult(result) { res ->
                if (res.status == Result.Status.SUCCESS) {
                    // Only a SUCCESS result replaces originalContact. Any other status leaves the
                    // previous value and the screen untouched.
                    originalContact = res.data
                    originalContact?.let { contact ->
                        contactData.value = contact
                        // A section opens when any of its fields holds data. The non-short-circuit
                        // or evaluates every check.
                        firstSectionExpanded.value = contact.hasHomeNumber or contact.hasWorkNumber()
                        thirdSectionExpanded.value = contact.hasEmail() or contact.hasCompany() or contact.hasJobTitle() or contact.hasAddress()
                        secondSectionExpanded.value = contact.hasOtherNumber() or contact.hasAltNumber()
                    }
                }
            }
        }
    }

    /**
     * Validate contact integrity
     */
    fun validateContact(): Boolean {
        // Valid when at least one name watcher has seen non-empty text.
        var nameValid = nameFields.size > 0
        var numberValid = phoneNumbers.size > 0
        var extraCludeValid = false
        if (!nameValid) {
            nameError.value = context.getString(R.string.please_enter_name)
            nameMissingEvent.value = Event(true)
        }

        if (!numberValid) {
            numberError.value = context.getString(R.string.please_enter_number)
        }

        if (!phoneValid) {
            phoneError.value = context.getString(R.string.invalid_number)
        }
        if (!mobileValid) {
            mobileError.value = context.getString(R.string.invalid_number)
        }
        if (!otherValid) {
            otherError.value = context.getString(R.string.invalid_number)
        }

        // Primary and secondary digit fields share contactsError and secondaryContactsError, so
        // either one failing sets both messages.
        if (!primaryDigitsValid) {
            contactsError.value = context.getString(R.string.contacts_invalid)
        }
        if (!primaryDigitsValid) {
            secondaryContactsError.value = context.getString(R.string.invalid_number)
        }

        if (!secondaryDigitsValid) {
            contactsError.value = context.getString(R.string.contacts_invalid)
        }
        if (!secondaryDigitsValid) {
            secondaryContactsError.value = context.getString(R.string.invalid_number)
        }

        if (!altDigitsValid) {
            altError.value = context.getString(R.string.invalid_number)
        }
        // This combined flag leaves out altDigitsValid. For example, alt text "12a" sets altError
        // and makes the method return false, but raises no invalidExtraEvent.
        extraCludeValid = phoneValid and mobileValid and otherValid and primaryDigitsValid and secondaryDigitsValid
        if (!numberValid or !extraCludeValid) {
            invalidExtraEvent.value = Event(true)
        }

        if (!emailValid) {
            emailError.value = context.getString(R.string.invalid_email)
            emailEvent.value = Event(true)
        }

        // Every flag must hold. Errors for all failing fields are posted before returning, not
        // just the first.
        return nameValid and numberValid and phoneValid and mobileValid and otherValid and primaryDigitsValid and secondaryDigitsValid and altDigitsValid and emailValid
    }

    /**
     * Save a contact
     * Creates a new contact in mode 0, otherwise
     * updates the existing one
     */
    fun saveContact(contact: Contact2) {
        // When validation fails, only the error LiveData and events above change and nothing is
        // saved.
        if (validateContact()) {
            // Start from an empty Contact2. In edit mode the loaded contact is merged in first,
            // then the edited contact is applied with copy.
            val newContact = Contact2()
            originalContact?.let { newContact.merge(it) }
            newContact.copy(contact)
            // profileId and source are assigned after copy, so these assignments are the final
            // values on newContact.
            newContact.profileId = Profile.getProfileKey(context)
            newContact.source = Contact2.defaultSource()
            if (mode == 0) {
                addContact(newContact)
            } else {
                originalContact?.let {
                    it.lookupKey?.let { quickContactLookup -> contact.lookupKey = quickContactLookup }
                }
                editContact(newContact)
            }
        }
    }

    /**
     * Decides whether leaving the editor needs a prompt. A contactEvent carries the pending
     * contact; otherwise the screen is reported as done.
     */
    fun checkContact(contact: Contact2) {
        when (mode) {
            0 -> {
                if (!contact.isEmpty()) {
                    contactEvent.value = Event(contact)
                } else {
                    saveSuccessEvent.value = Event(true)
                }
            }
            else -> {
                // A null originalContact makes this comparison null, not false, so the edit-mode
                // branch falls through to the success event.
                if (originalContact?.isSameAs(contact) == false) {
                    contactEvent.value = Event(contact)
                } else {
                    saveSuccessEvent.value = Event(true)
                }
            }
        }
    }

    /**
     * Adds a new contact through the repository
     */
    fun addContact(contact: Contact2) {
        // The loading indicator is shown before the coroutine starts, so it is visible while the
        // request runs.
        showLoading()
        viewModelScope.launch {
            handleResult(defaultAdd(contact).invoke()) { res ->
                if (res.status == Result.Status.SUCCESS) {
                    // The success text comes from the repository's context, and saveSuccessEvent
                    // tells the screen it may close.
                    messageLive.value = contactsRepository.context.getString(R.string.message_add_contact_success)
                    saveSuccessEvent.value = Event(true)
                } else {
                    // If the failure carries no error detail, this posts null as the message.
                    messageLive.value = res.error?.detail?.message
                }
            }
        }
    }

    /**
     * Updates an existing contact through the repository
     * @param contact Updated contact to be saved
     */
    fun editContact(contact: Contact2) {
        showLoading()
        viewModelScope.launch {
            handleResult(defaultUpdate(contact).invoke()) { res ->
                if (res.status == Result.Status.SUCCESS) {
                    messageLive.value = contactsRepository.context.getString(R.string.message_update_contact_success)
                    saveSuccessEvent.value = Event(true)
                } else {
                    messageLive.value = res.error?.detail?.message
                }
            }
        }
    }

    /**
     * Digits only, with empty allowed. For example, "123" passes and "12-3" fails. Editing also
     * clears any shown alt error.
     */
    fun createAltWatcher(): TextWatcher {
        return createTextWatcher {
            altError.value = ""
            altDigitsValid = it.isEmpty() || "^[0-9]*$".toRegex().matches(it)
        }
    }

    /**
     * Number watchers first update phoneNumbers and clear numberError through createNumberWatcher,
     * then run this field check. Empty text counts as valid, since presence is judged separately.
     */
    fun createPhoneWatcher(): TextWatcher {
        return createNumberWatcher("phone") {
            phoneError.value = ""
            phoneValid = it.isEmpty() || PhoneNumberUtils.isGlobalPhoneNumber(it)
        }
    }

    fun createOtherWatcher(): TextWatcher {
        return createNumberWatcher("other") {
            otherError.value = ""
            otherValid = it.isEmpty() || PhoneNumberUtils.isGlobalPhoneNumber(it)
        }
    }

    fun createMobileWatcher(): TextWatcher {
        return createNumberWatcher("mobile") {
            mobileError.value = ""
            mobileValid = it.isEmpty() || PhoneNumberUtils.isGlobalPhoneNumber(it)
        }
    }

    /**
     * Clears both shared digit errors because either digit field can have set them in
     * validateContact.
     */
    fun createDigitsWatcher(): TextWatcher {
        return createTextWatcher {
            contactsError.value = ""
            secondaryContactsError.value = ""
            primaryDigitsValid = it.isEmpty() || "^[0-9]*$".toRegex().matches(it)
        }
    }

    /**
     * Same digits-only rule as the primary field, with its own flag and the same two shared error
     * messages.
     */
    fun createSecondaryDigitsWatcher(): TextWatcher {
        return createTextWatcher {
            secondaryContactsError.value = ""
            contactsError.value = ""
            secondaryDigitsValid = it.isEmpty() || "^[0-9]*$".toRegex().matches(it)
        }
    }

    fun createEmailWatcher(): TextWatcher {
        return createTextWatcher {
            emailError.value = ""
            // Uses Android's stock email pattern. Empty is allowed, so the email field is
            // optional.
            emailValid = it.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(it).matches()
        }
    }

    /**
     * Name watchers pass an empty update function. They only record presence in nameFields and
     * clear nameError.
     */
    fun createFirstNameWatcher(): TextWatcher {
        return createNameWatcher("first") {
        }
    }

    fun createOtherNameWatcher(): TextWatcher {
        return createNameWatcher("other") {
        }
    }

    fun createLastNameWatcher(): TextWatcher {
        return createNameWatcher("last") {
        }
    }

    /**
     * Tracks whether the number field has content, then runs [updateFunction].
     */
    fun createNumberWatcher(fieldName: String, updateFunction: (String) -> Unit): TextWatcher {
        // The shared error is cleared before the set update, so a later validateContact repaints
        // it only if every number field is still empty.
        return createTextWatcher {
            numberError.value = ""
            if (it.isEmpty()) phoneNumbers.remove(fieldName) else phoneNumbers.add(fieldName)
            updateFunction(it)
        }
    }

    /**
     * Tracks whether the name field has content, then runs [updateFunction].
     */
    fun createNameWatcher(fieldName: String, updateFunction: (String) -> Unit): TextWatcher {
        // Removing a name on empty text means clearing all three name fields makes nameFields
        // empty, and validateContact then fails.
        return createTextWatcher {
            nameError.value = ""
            if (it.isEmpty()) nameFields.remove(fieldName) else nameFields.add(fieldName)
            updateFunction(it)
        }
    }

    /**
     * Every watcher here wraps its listener in TextChangeListener, which calls it with the full
     * text on each change.
     */
    fun createTextWatcher(listener: (String) -> Unit): TextWatcher {
        return TextChangeListener(listener)
    }

    /**
     * Strip the country code from SMS number.
     *
     * @param smsNumber SMS number.
     */
    fun stripCountryCode(smsNumber: String): String {
        // Acts only when "+", "(" and ")" all appear, and keeps what follows the first ")". For
        // example, "+(12)3456" gives "3456", which Html.fromHtml then turns into plain text. Any
        // other input is returned unchanged.
        var strippedDest = smsNumber
        if (strippedDest.contains("+") && strippedDest.contains("(") && strippedDest.contains(")")) {
            strippedDest = strippedDest.substring(strippedDest.indexOf(")") + 1)
            strippedDest = Html.fromHtml(strippedDest).toString()
        }
        return strippedDest
    }

    /**
     * Get the country code from SMS number.
     *
     * @param smsNumber SMS number.
     */

    fun parseCountryCode(smsNumber: String): String {
        var strippedDest = smsNumber
        if (strippedDest.contains("+") && strippedDest.contains("(") && strippedDest.contains(")")) {
            // Takes the text between the first "(" and the first ")". For example, "+(12)3456"
            // gives "12". Without all three markers the result is empty.
            strippedDest = strippedDest.substring(strippedDest.indexOf("(") + 1, strippedDest.indexOf(")"))
            strippedDest = Html.fromHtml(strippedDest).toString()
            return strippedDest
        }
        return ""
    }

    /**
     * Concat with the country code with its own format.
     *
     * @param countryCode Dialing code of particular country.
     * @param smsNumber   SMS number.
     */
    fun formatSmsNumber(countryCode: String, smsNumber: String): String {
        var strippedDest = smsNumber
        if (countryCode.isNotEmpty()) {
            // This is the inverse of the two helpers above. ("12", "3456") gives "+(12)3456", and
            // an empty code returns the number as is.
            strippedDest = "+($countryCode)$smsNumber"
        }
        return strippedDest
    }

    /**
     * Listener for editText text change listener.
     *
     * @param listener - Listener
     */
    class TextChangeListener(val listener: (String) -> Unit) : TextWatcher {
        override fun beforeTextChanged(buffer: CharSequence?, start: Int, before: Int, after: Int) {}
        /**
         * Only onTextChanged forwards text. The other two callbacks are deliberately empty.
         */
        override fun onTextChanged(buffer: CharSequence?, start: Int, before: Int, after: Int) { this.listener(buffer.toString()) }
        override fun afterTextChanged(s: Editable?) {}
    }

    companion object
}
