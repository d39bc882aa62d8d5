/*
 * Implements the contact data source against a remote HTTP API built through Retrofit, turning
 * each response into a Result. Most suspend methods wrap one request in safeApiCall and then
 * either return that Result as is, or check for SUCCESS with a body, map it, and otherwise fall
 * back to an error Result carrying the request's error. The exact-match and favorite-list
 * responses are read by hand as JSON, and their contacts are built field by field. Contacts and
 * groups come from one combined request, which getContacts uses when group hierarchy is supported
 * and fetchContactGroups uses for groups. Avatar loading bypasses the API, goes to the
 * application, and wraps any listener in a small or big avatar callback.
 */
package com.welsanor.contacts.refactor.data.source.remote

import android.content.Context
import android.database.Cursor
import android.widget.ImageView
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.source.ContactDataSource
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.WelsanorRepository
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.network.retro.safeApiCall
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import unnamed.ApiError
import unnamed.AppSettings
import unnamed.AvatarLoadCallback
import unnamed.Contact2
import unnamed.ContactGroup
import unnamed.ContactSearch
import unnamed.ContactsAndGroupsResponse
import unnamed.Logger
import unnamed.ContactGroupResponse

class ContactsRemoteDataSource(
    private val application: FrsipApplication, private val retrofit: Retrofit
) : WelsanorRepository(application), ContactDataSource {
    /**
     * Built once per instance from the injected Retrofit and shared by every request method.
     */
    private val contactApi = retrofit.create(ContactApi::class.java)
    /**
     * Read once from resources at construction. It is passed as the first argument to most
     * requests, but not to the favorite-list update and read or to the corporate search.
     */
    private val appUrl = application.getString(R.string.appUrl)

    /**
     * The application doubles as the Context used for log strings, the settings check and
     * contact.prepare.
     */
    override fun getContext(): Context = application

    /**
     * Returns the server's success flag only when the request succeeded and carried a body. A
     * LOADING or ERROR status, or a SUCCESS with no body, falls through to an error Result built
     * from result.error.
     */
    override suspend fun deleteContact(contact: Contact2, refresh: Boolean): Result<Boolean> {
        Logger.debug("deleteContact(${contact.toLogString(context)})")

        val result = safeApiCall { contactApi.deleteContact(appUrl, contact.userId) }
        when (result.status) {
            Result.Status.SUCCESS -> {
                val responseBody = result.data
                if (responseBody != null) {
                    val deletionStatus = Result.success(responseBody.success)
                    Logger.debug("Success = $deletionStatus")
                    return deletionStatus
                }
            }

            else -> {}
        }

        val error = result.error
        Logger.debug("Error = $error")
        return Result.error(error)
    }

    /**
     * Sends every editable field but no userId. On success it returns the contact from the
     * response, not the contact passed in, so callers should use the returned copy to get
     * server-side values.
     */
    override suspend fun saveContact(contact: Contact2, refresh: Boolean): Result<Contact2> {
        Logger.debug("saveContact(contact = ${contact.toLogString(context)})")

        val result = safeApiCall {
            contactApi.createContact(
                appUrl,
                contact.firstName,
                contact.lastName,
                contact.firstNamePronunciation,
                contact.lastNamePronunciation,
                contact.otherName,
                contact.nameTitle,
                contact.phoneNumber,
                contact.mobileNumber,
                contact.otherNumber,
                contact.smsNumber,
                contact.fax,
                contact.email,
                contact.company,
                contact.jobTitle,
                contact.department,
                contact.location
            )
        }
        when (result.status) {
            Result.Status.SUCCESS -> {
                val response = result.data
                if (response != null) {
                    val resultData = Result.success(response.contact)
                    Logger.debug("Success = ${resultData.data?.toLogString(context)}")
                    return resultData

                }
            }

            else -> {}
        }

        val error = result.error
        Logger.debug("Error = $error")
        return Result.error(error)
    }

    /**
     * Takes one of two paths depending on a setting, and both return a Result of the contact list.
     */
    override suspend fun getContacts(refresh: Boolean): Result<List<Contact2>> {
        Logger.debug("getContacts()")

        if (!AppSettings.isPhonebookGroupHierarchySupported(context)) {
            // Without group hierarchy support, the plain contacts request's Result is returned
            // unchanged.
            return safeApiCall { contactApi.getContacts(appUrl, "1") }
        }

        val contactsAndGroups = getContactsAndGroups()
        return when (contactsAndGroups.status) {
            Result.Status.SUCCESS -> {
                // Runs before the list is returned because it sets recordOwnerId in place on the
                // same contact objects that go back to the caller.
                parseRecordOwners(contactsAndGroups)
                Result.success(contactsAndGroups.data!!.contacts)
            }

            Result.Status.ERROR -> Result.error(contactsAndGroups.error)
            Result.Status.LOADING -> Result.loading()
        }
    }

    /**
     * Does no lookup, so the remote source never supplies native contacts and always succeeds with
     * a null cursor.
     */
    override suspend fun getNativeContacts(search: ContactSearch): Result<Cursor?> {
        Logger.debug("getNativeContacts(searchKey = ${search.searchKey}, filters = ${search.filters.size}). Ignore")

        return Result.success(null)
    }

    override suspend fun getFavoriteContactsTsgh(refresh: Boolean): Result<List<Contact2>> {
        Logger.debug("getFavoriteContactsTsgh()")

        // Sends the same request as the non-hierarchy path of getContacts.
        return safeApiCall { contactApi.getContacts(appUrl, "1") }
    }

    /**
     * Without a callback, the plain loadAvatar call is used. With one, the callback is wrapped so
     * that only a successful load reaches it.
     */
    override fun getSmallAvatar(
        imageView: ImageView, user: String, isGroup: Boolean, defaultImageRes: Int,
        callback: AvatarLoadCallback?,
    ) {
        Logger.debug("getSmallAvatar(user = $user, isGroup = $isGroup) with default image")
        when (callback) {
            null -> application.loadAvatar(imageView, user, isGroup, defaultImageRes)
            else -> application.loadAvatarWithCallback(
                imageView, user, isGroup, defaultImageRes, SmallAvatarCallback(callback)
            )
        }
    }

    /**
     * Works like getSmallAvatar, but passes 1024 as the size argument and wraps the callback in
     * BigAvatarCallback.
     */
    override fun loadBigAvatar(
        imageView: ImageView, user: String, isGroup: Boolean, defaultImageRes: Int,
        callback: AvatarLoadCallback?,
    ) {
        Logger.debug("getBigAvatar(user = $user, isGroup = $isGroup) with default image")

        when (callback) {
            null -> application.loadAvatarWithSize(
                imageView,
                user,
                isGroup,
                defaultImageRes,
                1024
            )

            else -> application.loadAvatarWithSizeAndCallback(
                imageView,
                user,
                isGroup,
                defaultImageRes,
                1024,
                BigAvatarCallback(callback)
            )
        }
    }

    /**
     * Works like saveContact, but also sends userId to identify the record. It returns only the
     * server's success flag, using the same fallback to result.error.
     */
    override suspend fun updateContact(contact: Contact2, refresh: Boolean): Result<Boolean> {
        Logger.debug("updateContact(${contact.toLogString(context)})")

        val result = safeApiCall {
            contactApi.updateContact(
                appUrl,
                contact.userId,
                contact.firstName,
                contact.lastName,
                contact.firstNamePronunciation,
                contact.lastNamePronunciation,
                contact.otherName,
                contact.nameTitle,
                contact.phoneNumber,
                contact.mobileNumber,
                contact.otherNumber,
                contact.smsNumber,
                contact.fax,
                contact.email,
                contact.company,
                contact.jobTitle,
                contact.department,
                contact.location
            )
        }
        when (result.status) {
            Result.Status.SUCCESS -> {
                val response = result.data
                if (response != null) {
                    val updateStatus = Result.success(response.success)
                    Logger.debug("Success = ${updateStatus.data}")
                    return updateStatus
                }
            }

            else -> {}
        }

        val error = result.error
        Logger.debug("Error = $error")
        return Result.error(error)
    }

    /**
     * The request body is built from the whole contacts list. The single contact parameter appears
     * only in the log line.
     */
    override suspend fun updateFavoriteList(
        contact: Contact2, contacts: List<Contact2>
    ): Result<Boolean> {
        Logger.debug("updateFavoriteList(contact = ${contact.toLogString(context)}, favorites = ${contacts.size})")

        val result = safeApiCall { contactApi.updateFavoriteList(FavoriteList.Companion().toFavoriteData(contacts)) }
        when (result.status) {
            Result.Status.SUCCESS -> {
                val response = result.data
                if (response != null) {
                    val updateStatus = Result.success(response.success)
                    Logger.debug("Success = ${updateStatus.data}")
                    return updateStatus
                }
            }

            else -> {}
        }

        val error = result.error
        Logger.debug("Error = $error")
        return Result.error(error)
    }

    /**
     * The remote source supplies no groups through this method and always returns an empty list.
     * Groups come from fetchContactGroups instead.
     */
    override suspend fun getContactGroups(refresh: Boolean): List<ContactGroup> {
        Logger.warn("getContactGroups() ignoring")

        return emptyList()
    }

    override suspend fun getContact(id: String, refresh: Boolean): Result<Contact2> {
        Logger.debug("getContact($id)")

        // Returns the request's Result unchanged, with no mapping or null check.
        return safeApiCall { contactApi.getContact(appUrl, id) }
    }

    /**
     * Delegates to searchCorporateContacts called with no argument.
     */
    override suspend fun getCorporateContacts(refresh: Boolean) = searchCorporateContacts()

    /**
     * Only searchKey goes into the request. The filters count is logged but not sent.
     */
    override suspend fun searchCorporateContacts(search: ContactSearch): Result<List<Contact2>> {
        Logger.debug("searchCorporateContacts(searchKey = ${search.searchKey}, filters = ${search.filters.size})")
        val result = safeApiCall {
            contactApi.searchCorporateContacts(
                search.searchKey, 0, 1111111
            )
        }
        when (result.status) {
            Result.Status.SUCCESS -> {
                val response = result.data
                // The contacts are read from the response's favorites field.
                if (response != null) return Result.success(response.favorites)
            }

            else -> {}
        }
        return Result.error(result.error)
    }

    /**
     * Issues the full combined contacts-and-groups request again on every call and keeps only its
     * groups. Nothing here is cached between this method and getContacts.
     */
    suspend fun fetchContactGroups(): Result<List<ContactGroupResponse>> {
        Logger.debug("fetchContactGroups()")

        val response = getContactsAndGroups()
        return when (response.status) {
            Result.Status.SUCCESS -> Result.success(response.data!!.groups)
            Result.Status.ERROR -> Result.error(response.error)
            Result.Status.LOADING -> Result.loading()
        }
    }

    /**
     * Shared by getContacts and fetchContactGroups. Its SUCCESS data is dereferenced with !! by
     * both callers.
     */
    private suspend fun getContactsAndGroups(): Result<ContactsAndGroupsResponse> {
        Logger.debug("getContactsAndGroups()")

        return safeApiCall { contactApi.getContactsAndGroups(appUrl, "1") }
    }

    /**
     * Looks up the response's JSON for a top-level object keyed by the requested id. Each field is
     * read as a string, and a missing field becomes an empty string.
     */
    override suspend fun getExactMatch(id: String): Result<Contact2> {
        Logger.debug("getExactMatch($id)")

        val result = safeApiCall { contactApi.getExactMatch(appUrl, id) }
        when (result.status) {
            Result.Status.SUCCESS -> {
                val jsonData = result.data
                if (jsonData != null) {
                    val jObject = JSONObject(jsonData.toString())
                    // For example, with id "42" and body {"42":{"ssoid":"42","full_name":"A
                    // B","tel_no":"null"}}, the result is a contact with userId and uChatExtension
                    // "42", uChatName "A B", companyPhone "" and every other field "".
                    if (jObject.has(id)) {
                        val jContact = jObject.getJSONObject(id)
                        val ssoId = if (jContact.has("ssoid")) jContact.getString("ssoid") else ""
                        val fullName = if (jContact.has("full_name")) jContact.getString("full_name") else ""
                        val deptUnitCode =
                            if (jContact.has("dept_unit_code")) jContact.getString("dept_unit_code") else ""
                        val employeeType =
                            if (jContact.has("employee_type")) jContact.getString("employee_type") else ""
                        val faculty = if (jContact.has("faculty")) jContact.getString("faculty") else ""
                        val styPgm = if (jContact.has("sty_pgm")) jContact.getString("sty_pgm") else ""
                        var styYear = if (jContact.has("sty_year")) jContact.getString("sty_year") else ""
                        val styLevel = if (jContact.has("sty_level")) jContact.getString("sty_level") else ""
                        var phoneNumber = if (jContact.has("tel_no")) jContact.getString("tel_no") else ""
                        // The literal text "null" counts as an empty value
                        if (styYear.equals("null", ignoreCase = true)) {
                            styYear = ""
                        }
                        if (phoneNumber.equals("null", ignoreCase = true)) {
                            phoneNumber = ""
                        }

                        val contact = Contact2(
                            userId = ssoId,
                            uChatExtension = ssoId,
                            uChatName = fullName,
                            department = deptUnitCode,
                            employeeType = employeeType,
                            faculty = faculty,
                            styPgm = styPgm,
                            styYear = styYear,
                            styLevel = styLevel,
                            companyPhone = phoneNumber
                        )
                        // prepare is called on the built contact before it is returned.
                        contact.prepare(context)

                        return Result.success(contact)
                    }
                }
            }

            else -> {}
        }

        // Reached when the status is not SUCCESS, the body is null, or the id key is absent. It
        // returns a fixed ApiError rather than the request's own error.
        return Result.error(ApiError(""))
    }

    /**
     * Parses the favoriteData array by hand into contacts marked isFavorite. Only entries whose
     * displayData has a recordType are kept.
     */
    override suspend fun getFavoriteList(): Result<List<Contact2>> {
        Logger.debug("getFavoriteList()")

        val result = safeApiCall { contactApi.getFavoriteListTsgh() }
        when (result.status) {
            Result.Status.SUCCESS -> {
                try {
                    // The body is parsed from its toString output. Any JSONException anywhere in
                    // this block, such as a missing favoriteData, displayData or bookid, is caught
                    // below.
                    val jObject = JSONObject(result.data.toString())
                    val jArray = jObject.getJSONArray("favoriteData")
                    Logger.debug("favoriteData : $jArray")
                    val introList: MutableList<Contact2> = ArrayList()
                    for (i in 0 until jArray.length()) {
                        val jSingleData = jArray.getJSONObject(i)
                        val displayJSONobject = jSingleData.getJSONObject("displayData")
                        // For example,
                        // [{bookid:"7",displayData:{recordType:"x",firstname:"A"}},{bookid:"8",displayData:{firstname:"B"}}]
                        // yields one contact with userId "7", uChatFirstName "A" and empty strings
                        // for the other optional fields. The second entry is skipped.
                        if (displayJSONobject.has("recordType")) {
                            // Unlike the display fields, bookid is required, and its absence
                            // throws.
                            val bookId = jSingleData.getString("bookid")
                            val company = displayJSONobject.optString("company", "")
                            val firstName = displayJSONobject.optString("firstname", "")
                            val lastName = displayJSONobject.optString("lastname", "")
                            val recordType = displayJSONobject.optString("recordType", "")
                            val mobilePhone = displayJSONobject.optString("mobile_number", "")
                            val companyPhone = displayJSONobject.optString("phone_number", "")
                            val contactNew = Contact2(
                                userId = bookId,
                                uChatFirstName = firstName,
                                uChatLastName = lastName,
                                company = company,
                                companyPhone = companyPhone,
                                mobilePhone = mobilePhone,
                                recordType = recordType,
                                isFavorite = true
                            )
                            introList.add(contactNew)
                        }
                    }

                    return Result.success(introList)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return Result.success(ArrayList())
                }
            }

            else -> {}
        }
        return Result.error(result.error)
    }

    /**
     * Fetches users and normalizes each one in place before returning the list read from the
     * response's favorites field.
     */
    override suspend fun getUchatContacts(refresh: Boolean): Result<List<Contact2>> {
        Logger.debug("getUchatContacts()")

        val result = safeApiCall {
            contactApi.getUchatContacts(
                appUrl, 0, 1111111, 1
            )
        }
        when (result.status) {
            Result.Status.SUCCESS -> {
                val response = result.data
                if (response != null) {
                    val usersList = response.favorites
                    if (usersList != null) {
                        for (user in usersList) {
                            // uChatExtension is copied from userId, and null mobilePhone and
                            // nickname become empty strings.
                            user.uChatExtension = user.userId
                            if (user.mobilePhone == null) user.mobilePhone = ""
                            if (user.nickname == null) user.nickname = ""
                        }
                    }
                    // If favorites was null, the loop is skipped and a success carrying null data
                    // is returned.
                    return Result.success(usersList)
                }
            }

            else -> {}
        }
        return Result.error(result.error)
    }

    /**
     * Must be called only on a SUCCESS result, because data is dereferenced with !!. It mutates
     * the contacts in place.
     */
    private fun parseRecordOwners(result: Result<ContactsAndGroupsResponse>) {
        for (contact in result.data!!.contacts) {
            // Only personal contacts with a record owner are touched. All others keep their
            // existing recordOwnerId.
            if (contact.isPersonalContact() && contact.hasRecordOwner()) {
                try {
                    // For example, recordOwner "123" gives 123, while "abc" throws and is handled
                    // below.
                    contact.recordOwnerId = contact.recordOwner.toInt()
                } catch (ex: NumberFormatException) {
                    Logger.error("recordOwner is not a valid number. Value of recordOwner: ${contact.recordOwner}")
                    // A non-numeric owner is stored as -1 and logged as an error, so the loop
                    // continues with the remaining contacts.
                    contact.recordOwnerId = -1
                }
            }
        }
    }
}
