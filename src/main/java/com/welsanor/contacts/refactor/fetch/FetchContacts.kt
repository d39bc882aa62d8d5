/*
 * Looks up contacts through ContactsRepository, creating a new repository from the application on
 * every call. execute runs the repository's background fetch on a scope shared by all calls and
 * reports the outcome to an optional listener. The other lookups are synchronous and return an
 * empty Contact instead of null when nothing matches. The number and IM-user lookups first try the
 * sms_ path, which formats the key with AppSettings and searches by the number both with and
 * without its country code.
 */
package com.welsanor.contacts.refactor.fetch

import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.AppSettings
import unnamed.Contact
import unnamed.Logger
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers

object FetchContacts {
    /**
     * SupervisorJob keeps one failed fetch from cancelling the shared scope or any fetch launched
     * later.
     */
    val job = SupervisorJob(null)
    val scope = CoroutineScope(Dispatchers.IO + job)

    fun execute(application: FrsipApplication, listener: FetchResultListener?) {
        // Returns at once, and the fetch runs on the IO dispatcher, so listener callbacks arrive
        // on a background thread, not the main one.
        scope.launch {
            val contactsRepository = ContactsRepository.create(application, application)
            val result = contactsRepository.fetchContactsInBackground()
            if (result.status == Result.Status.SUCCESS) {
                val allContacts = result.data
                // A success with null data calls neither listener method.
                allContacts?.let {
                    Logger.debug("Success. ${allContacts.size} contacts")
                    listener?.fetchContactsSuccess(allContacts)
                }
            } else {
                Logger.debug("Failed.")
                val error = result.error
                // Likewise, a failure with a null error reports nothing, so the listener can get
                // no callback at all.
                error?.let {
                    Logger.debug("Error message = ${error.message}")
                    listener?.fetchContactsError(error.message)
                }
            }
        }
    }

    /**
     * @param id a unique key of the contact
     *
     * @return the matching contact, or an empty Contact if none is found
     */
    fun getContactById(application: FrsipApplication, id: String): Contact {
        val intermediateResult = ContactsRepository.create(application, application).getContactById(id)
        return intermediateResult ?: Contact()
    }

    /**
     * @return the matching contact, or an empty Contact if none is found
     */
    fun getContactByImUser(application: FrsipApplication, imUser: String): Contact {
        // The sms_ path is tried first, and the repository's IM-user lookup runs only when that
        // path yields null.
        val contactFromSms: Contact? = getContactFromSms(application, imUser)
        if (contactFromSms == null) {
            val contact = ContactsRepository.create(application, application)
                .getContactByImUser(imUser)

            return contact ?: Contact()
        } else {
            return contactFromSms
        }
    }

    /**
     * @return the matching contact, or an empty Contact if none is found
     */
    fun getContactByNumber(application: FrsipApplication, number: String): Contact {
        val contactFromSms: Contact? = getContactFromSms(application, number)
        if (contactFromSms == null) {
            val contact =  ContactsRepository.create(application, application)
                .getContactByNumber(number)

            return contact ?: Contact()
        } else {
            return contactFromSms
        }
    }

    fun findContact(application: FrsipApplication, number: String, fullNumber: String): Contact {
        val intermediateResult = ContactsRepository.create(application, application)
            .getContactBySmsNumber(number, fullNumber)

        return intermediateResult ?: Contact()
    }

    /**
     * Looks up the contact for an "sms_" key, matching the number without its country code;
     * returns null for any other key.
     */
    fun getContactFromSms(application: FrsipApplication, number: String): Contact? {
        if (!number.startsWith("sms_")) {
            return null
        }

        val smsKey = AppSettings.fromSmsKey(number)
        val phoneNumber = AppSettings.formatPhoneNumber(smsKey)
        val defaultCode = AppSettings.getRegionForNumber(phoneNumber)
        val countryCode = AppSettings.getNumberType(defaultCode)
        // replaceFirst drops the first match of the code's digits, so code 44 with 447700900123
        // searches 7700900123 alongside the full number. A code of 0 searches the full number in
        // both places.
        return if (countryCode != 0) {
            findContact(application, phoneNumber.replaceFirst(countryCode.toString().toRegex(), ""), phoneNumber)
        } else {
            findContact(application, phoneNumber, phoneNumber)
        }
    }

    /**
     * Told the outcome of execute, from the fetch's coroutine.
     */
    interface FetchResultListener {
        fun fetchContactsSuccess(items: List<Contact>)

        fun fetchContactsError(errorMessage: String?)
    }
}
