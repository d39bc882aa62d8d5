/*
 * Holds the form of a new speed-dial contact. The view writes the plain var fields and calls
 * validateData, which sets the error LiveData. saveContact builds a trimmed Contact2 and saves it
 * through SpeedDialRepository inside viewModelScope. It then adds one SpeedDial for each distinct
 * valid number, and only the last add reports back, through loading, contactSaved or phoneError.
 */
package com.welsanor.call.parking

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welsanor.call.R
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.Contact2
import unnamed.Logger
import unnamed.SpeedDial

/**
 * The create-speed-dial screen: the fields of a new contact, saved to the user's phonebook on the
 * server, and a speed dial for each of its numbers (phone, mobile, SMS, other) added to the user's
 * list. First name and phone are required.
 */
class CreateSpeedDialViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The repository is shared through getOrCreate; the application has to be a FrsipApplication,
     * or the cast throws.
     */
    private val repository = SpeedDialRepository.getOrCreate(application as FrsipApplication)

    private val loading = MutableLiveData(false)
    /**
     * An empty string means no error; validateData sets these but never resets them.
     */
    private val firstNameError = MutableLiveData("")
    private val phoneError = MutableLiveData("")
    private val contactSaved = MutableLiveData(false)
    private val personalAdvanceExpanded = MutableLiveData(false)
    private val companyAdvanceExpanded = MutableLiveData(false)

    var isSaveEnabled: Boolean = false

    var firstName: String = ""
    var lastName: String = ""
    var firstNamePronounce: String = ""
    var lastNamePronounce: String = ""
    var otherName: String = ""
    var companyName: String = ""
    var department: String = ""
    var jobTitle: String = ""
    var phone: String = ""
    var mobile: String = ""
    var sms: String = ""
    var other: String = ""

    fun getLoading(): LiveData<Boolean> = loading

    fun getFirstNameError(): MutableLiveData<String> = firstNameError

    fun getPhoneError(): MutableLiveData<String> = phoneError

    fun getContactSaved(): LiveData<Boolean> = contactSaved

    fun getPersonalAdvanceExpanded(): MutableLiveData<Boolean> = personalAdvanceExpanded

    fun getCompanyAdvanceExpanded(): MutableLiveData<Boolean> = companyAdvanceExpanded

    /** A dialable number: digits, optionally after a "+", with spaces, dashes, "*" and "#". */
    fun isValidNumber(number: String): Boolean = NUMBER.matches(number.trim())

    /** Sets the field errors; true when the first name is given and the phone is a number. */
    fun validateData(): Boolean {
        val context = getApplication<Application>()
        var valid = true
        // Both checks always run, so both errors can show at once.
        if (firstName.isBlank()) {
            firstNameError.value = context.getString(R.string.speed_dial_first_name_required)
            valid = false
        }
        if (!isValidNumber(phone)) {
            phoneError.value = context.getString(R.string.speed_dial_invalid_number)
            valid = false
        }
        return valid
    }

    /**
     * Every field is trimmed; optional fields left blank stay empty strings.
     */
    private fun buildContact(): Contact2 = Contact2().also {
        it.firstName = firstName.trim()
        it.lastName = lastName.trim()
        it.firstNamePronunciation = firstNamePronounce.trim()
        it.lastNamePronunciation = lastNamePronounce.trim()
        it.otherName = otherName.trim()
        it.company = companyName.trim()
        it.department = department.trim()
        it.jobTitle = jobTitle.trim()
        it.phoneNumber = phone.trim()
        it.mobileNumber = mobile.trim()
        it.smsNumber = sms.trim()
        it.otherNumber = other.trim()
    }

    /**
     * Saves the contact on the server (and on the device), then adds its numbers as speed dials;
     * contactSaved turns true once the server took the speed dials.
     */
    fun saveContact() {
        val contact = buildContact()
        val context = getApplication<Application>()
        // Set before the coroutine starts; viewModelScope runs on the main dispatcher, so the
        // LiveData assignments inside it can use value.
        loading.value = true
        viewModelScope.launch {
            val result = repository.saveContact(contact, true)
            // When the contact is not saved, no speed dial is added and the message goes into
            // phoneError.
            if (result.status != Result.Status.SUCCESS) {
                loading.value = false
                Logger.warn("Contact of the speed dial not saved: %s", result.error)
                phoneError.value = context.getString(R.string.speed_dial_update_failed)
                return@launch
            }
            // When the server returns no contact, the display name comes from the one built here.
            val saved = result.data ?: contact
            val name = saved.getDisplayName(context)
            // Example: phone "0612", mobile " 0612 " and sms "" give ["0612"]. A passed
            // validateData guarantees that phone is in the list.
            val numbers = listOf(phone, mobile, sms, other).map { it.trim() }.filter { isValidNumber(it) }.distinct()
            val callback = object : SpeedDialRepository.ObjectCallback {
                override fun onSuccess(response: JSONObject) {
                    loading.value = false
                    contactSaved.value = true
                }

                override fun onError(error: String) {
                    loading.value = false
                    Logger.warn("Speed dial not added: %s", error)
                    phoneError.value = context.getString(R.string.speed_dial_update_failed)
                }
            }
            numbers.forEachIndexed { index, number ->
                // Each update sends the whole list, so the last one carries every new entry.
                repository.addSpeedDial(SpeedDial(name, number), if (index == numbers.size - 1) callback else null)
            }
        }
    }

    companion object {
        private val NUMBER = Regex("^\\+?[0-9*#][0-9 *#-]*$")
    }
}
