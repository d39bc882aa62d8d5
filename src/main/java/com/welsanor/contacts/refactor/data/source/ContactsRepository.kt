/*
 * Moves contact data between a remote service source and a local database source, and publishes a
 * name lookup directory to the application. Most reads go straight to the local source. List
 * fetches share one private getContacts routine: it serves the local cache unless a refresh is
 * forced or the cache is empty, falls back to local data when the remote call fails, and otherwise
 * saves the remote list and rebuilds the name directory through syncNames. Remote writes mirror
 * into local storage only on success, and favorites refresh when AppSettings enables them;
 * blocking wrappers serve Java callers through runBlocking.
 */
package com.welsanor.contacts.refactor.data.source

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import android.widget.ImageView
import com.welsanor.contacts.refactor.data.source.local.ContactsCorporateDatabase
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase
import com.welsanor.contacts.refactor.data.source.local.ContactsLocalDataSource
import com.welsanor.contacts.refactor.data.source.remote.ContactsRemoteDataSource
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.WelsanorRepository
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.frsiplibrary.utilities.normalizeNumber
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import unnamed.AppSettings
import unnamed.AvatarLoadCallback
import unnamed.Contact
import unnamed.ContactGroup
import unnamed.ContactGroupResponse
import unnamed.ContactSearch
import unnamed.DeviceUtils
import unnamed.Logger
import unnamed.RequestManager
import unnamed.RetrofitClient
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue

/**
 * Implements ContactDataSource over the two injected sources; the companion's create builds the
 * production wiring, while the constructor lets callers pass their own sources and dispatcher.
 */
class ContactsRepository(
        val application: FrsipApplication,
        private val remoteDataSource: ContactsRemoteDataSource,
        private val localDataSource: ContactsLocalDataSource,
        private val ioDispatcher: CoroutineDispatcher
) : WelsanorRepository(application), ContactDataSource {

    companion object {
        @JvmStatic
        fun create(application: FrsipApplication, context: Context): ContactsRepository {
            // The Retrofit client targets the address RequestManager reports for this context,
            // both local databases are opened with the current profile key, and Dispatchers.IO
            // goes to both the local source and the repository.
            var baseUrl = RequestManager.getAddress(context)
            val retrofit = RetrofitClient.getClient(context, baseUrl)
            val remoteDataSource = ContactsRemoteDataSource(application, retrofit)
            val localDataSource = ContactsLocalDataSource(application, ContactsDatabase.getInstance(context, Profile.getProfileKey(context)),
                    ContactsCorporateDatabase.getInstance(context, Profile.getProfileKey(context)), Dispatchers.IO)

            return ContactsRepository(application, remoteDataSource, localDataSource, Dispatchers.IO)
        }

        /**
         * The repository's local source, for the default steps of getContacts kept apart from it.
         */
        @JvmStatic
        internal fun getLocalSource(repository: ContactsRepository): ContactsLocalDataSource =
                repository.localDataSource

        /**
         * Picks the local read for getContacts: a non-null customLocal, such as the favorites
         * query, wins over the default read, and only one of the two lambdas is ever invoked.
         */
        suspend fun fetchLocalContacts(customLocal: (suspend () -> Result<List<Contact>>)?, local: suspend () -> Result<List<Contact>>): Result<List<Contact>> {
            Logger.debug("Returning local contacts.")
            return if (customLocal != null) {
                Logger.debug("Returning custom query contacts.")
                customLocal.invoke()
            } else {
                Logger.debug("Returning default local contacts.")
                local.invoke()
            }
        }
    }

    fun getContactById(id: String): Contact? {
        Logger.debug("getContactById($id)")
        return localDataSource.getContactById(id)
    }

    fun getContactByImUser(imUser: String): Contact? {
        Logger.debug("getContactByImUser($imUser)")
        // An empty IM user returns null without querying the local source.
        return if (imUser.isNotEmpty()) {
            localDataSource.getContactByImUser(imUser)
        } else null
    }

    fun getContactByNumber(number: String): Contact? {
        Logger.debug("getContactByImUser($number)")
        return localDataSource.getContactByNumber(number)
    }

    fun getContactBySmsNumber(number: String, numberWithCode: String): Contact? {
        Logger.debug("getContactBySmsNumber($number, $numberWithCode)")
        return localDataSource.getContactBySmsNumber(number, numberWithCode)
    }

    suspend fun getContactGroup(accountNumber: Int): ContactGroup? {
        return localDataSource.getContactGroupById(accountNumber)
    }

    /**
     * Each public list fetch passes its own remote lambda, plus local, save and emptiness-check
     * lambdas where the general contact table is not wanted. With forceFetch false and a non-empty
     * cache, local data is returned with no network call. Otherwise the remote lambda runs: a
     * non-success status falls back to local data, while a successful list is saved and the save's
     * result, not the raw remote list, is returned.
     */
    private suspend fun getContacts(
            forceFetch: Boolean = false,
            local: suspend () -> Result<List<Contact>> = { localDataSource.getContacts(false) },
            remote: suspend () -> Result<List<Contact>>,
            localWithQuery: (suspend () -> Result<List<Contact>>)? = null,
            save: suspend (contacts: List<Contact>) -> Result<List<Contact>> = { saveContactsAndFetch(it) },
            hasLocal: suspend () -> Boolean = { hasLocalContacts() }
    ): Result<List<Contact>> {
        Logger.debug("getContacts()")
        // Emptiness is checked before any remote call, so with forceFetch false an empty cache
        // still triggers a fetch; on a first launch the caller gets freshly saved remote data.
        val isLocalEmpty = !hasLocal.invoke()
        // no need to fetch remote if already cached or not forced
        if (!forceFetch && !isLocalEmpty) {
            return fetchLocalContacts(localWithQuery, local)
        }
        Logger.debug("force fetching. isLocalEmpty = $isLocalEmpty")
        val remoteResult = remote.invoke()
        // error while fetching contacts, return local contacts
        return if (remoteResult.status != Result.Status.SUCCESS) {
            fetchLocalContacts(localWithQuery, local)
        } else {
            // A SUCCESS status can still carry null data, which is handled the same way as a
            // failed call.
            val contacts = remoteResult.data
            if (contacts != null) {
                Logger.debug("Success. Contacts = ${contacts.size}")
                // The name map is built from the list just saved
                save.invoke(contacts).also { syncNames() }
            } else fetchLocalContacts(localWithQuery, local)
        }
    }

    suspend fun getCorporateContact(id: String): Result<Contact?> {
        Logger.debug("getCorporateContact(id = $id)")
        return localDataSource.getCorporateContact(id)
    }

    override suspend fun getExactMatch(phone: String): Result<Contact> {
        Logger.debug("getExactMatch(id = $phone)")
        return remoteDataSource.getExactMatch(phone)
    }

    suspend fun getFavoriteImListTsgh(key: String): List<Contact> {
        Logger.debug("getFavoriteImListTsgh($key)")
        return localDataSource.getFavoriteImList(key)
    }

    suspend fun getNumbersOfNativeContact(id: String): Result<Map<String, String>> {
        return localDataSource.getNumbersOfNativeContact(id)
    }

    /**
     * Blocks the calling thread until the native numbers lookup finishes; runBlocking in
     * deferredGetNumbersOfNativeContact has already waited for its async child, so await returns
     * at once.
     */
    fun getNumbersOfNativeContactAsync(id: String): Result<Map<String, String>> = runBlocking { deferredGetNumbersOfNativeContact(id).await() }

    /**
     * Only the remote call differs from the defaults, so Uchat contacts use the general local
     * table, its emptiness check and the plain save.
     */
    override suspend fun getUchatContacts(forceFetch: Boolean): Result<List<Contact>> {
        Logger.debug("getUchatContacts(forceFetch = $forceFetch)")
        return getContacts(
                forceFetch = forceFetch,
                remote = { remoteDataSource.getUchatContacts(forceFetch) })
    }

    suspend fun hasCorporateContacts(): Boolean {
        Logger.debug("hasCorporateContacts()")
        return localDataSource.hasCorporateContacts()
    }

    suspend fun hasLocalContacts(): Boolean {
        Logger.debug("hasLocalContacts()")
        return localDataSource.hasLocalContacts()
    }

    /**
     * Flattens the nested group tree breadth-first, and each output group records the id of the
     * group whose children list held it. The synthetic root with id -1 gives top-level groups
     * parent id -1. Example: input [A{children [B, C]}, D] yields A(-1), D(-1), B(A.id), C(A.id)
     * in that order, because A and D are both emitted before A is polled.
     */
    fun parseContactGroups(contactsGroupsFromResponse: List<ContactGroupResponse>): List<ContactGroup> {
        Logger.debug("parseContactGroups(contactsGroupsFromResponse = ${contactsGroupsFromResponse.size}))")
        // add dummy root
        val rootContactGroup = ContactGroupResponse(
                -1, "", "", contactsGroupsFromResponse
        )

        val contactGroupQueue: Queue<ContactGroupResponse> = LinkedList<ContactGroupResponse>()
        val moduleContactGroups: ArrayList<ContactGroup> = ArrayList()

        contactGroupQueue.add(rootContactGroup)

        // An empty input list returns an empty result, because the root is polled once and has no
        // children.
        while (!contactGroupQueue.isEmpty()) {
            val contactGroup = contactGroupQueue.poll()

            for (contactGroupFromResponse in contactGroup.children) {
                moduleContactGroups.add(ContactGroup(
                        contactGroupFromResponse.id,
                        contactGroupFromResponse.name,
                        contactGroupFromResponse.code,
                        contactGroup.id))

                contactGroupQueue.add(contactGroupFromResponse)
            }
        }
        return moduleContactGroups
    }

    suspend fun saveContactGroups(contacts: List<ContactGroup>): List<ContactGroup> {
        Logger.debug("saveContactGroups(contacts = ${contacts.size})")
        return localDataSource.saveContactGroups(contacts)
    }

    /**
     * Only a successful save that returns a contact has that contact flagged favorite and pushed
     * through updateFavoriteList; the returned value is the save result in every case, so a failed
     * favorite update is not reported.
     */
    suspend fun saveContactTsgh(contact: Contact): Result<Contact> {
        Logger.debug("saveContactTsgh(contact = ${contact.toString(application)})")
        val result = saveContact(contact)
        if (result.status == Result.Status.SUCCESS) {
            val savedContact = result.data
            if (savedContact != null) {
                Logger.debug("contact result not null.")
                savedContact.setFavorite(getContext(), true)
                updateFavoriteList(savedContact)
            }
        }
        return result
    }

    suspend fun saveContactsAndFetch
                (contacts: List<Contact>): Result<List<Contact>> {
        Logger.debug("saveContactsAndFetch(contacts = ${contacts.size})")
        return localDataSource.saveContactsAndFetch(contacts)
    }

    /**
     * Blocks the caller until saveContact completes; the async and await pair inside runBlocking
     * adds no concurrency.
     */
    fun saveContactsAsync(contact: Contact): Result<Contact> = runBlocking {
        async { saveContact(contact) }.await()
    }

    suspend fun saveCorporateContactsAndFetch(contacts: List<Contact>): Result<List<Contact>> {
        Logger.debug("saveCorporateContactsAndFetch(contacts = ${contacts.size})")
        // assign contactId if empty
        contacts.forEach {
            // The fallback id concatenates names and mobile number, e.g. firstName "Ann", lastName
            // "Lee", mobile "555" gives "AnnLee555"; the passed Contact objects are changed in
            // place before saving.
            if (it.contactId.isEmpty()) {
                it.contactId = it.firstName + it.lastName + it.mobileNumber
            }
        }
        return localDataSource.saveCorporateContactsAndFetch(contacts)
    }

    suspend fun saveFavoriteContactsAndFetch(contacts: List<Contact>, favoriteContacts: List<Contact>): Result<List<Contact>> {
        Logger.debug("saveFavoriteContactsAndFetch(contacts = ${contacts.size}, favorites = ${favoriteContacts.size})")
        return localDataSource.saveFavoriteContactsAndFetch(contacts, favoriteContacts)
    }

    suspend fun searchContacts(keyword: ContactSearch): Result<List<Contact>> {
        Logger.debug("searchContacts(searchKey = ${keyword.searchKey}, filters = ${keyword.filters.size})")
        return localDataSource.searchContacts(keyword)
    }

    suspend fun searchImAndSmsUsers(searchKey: String): List<Contact> {
        Logger.debug("searchImAndSmsUsers(searchKey = $searchKey)")
        return localDataSource.searchImAndSmsUsers(searchKey)
    }

    override suspend fun deleteContact(contact: Contact, updateRemote: Boolean): Result<Boolean> {
        Logger.debug("deleteContact(contact = ${contact.toString(application)}, updateRemote = $updateRemote)")
        // With updateRemote false only local storage changes. Otherwise the remote delete runs
        // first, local deletion follows only on SUCCESS, and the remote result is what continues;
        // the local outcome is ignored.
        return if (!updateRemote) {
            localDataSource.deleteContact(contact).apply {
                Logger.debug("deleteContact() local done. Result = ${this.data}")
            }
        } else {
            remoteDataSource.deleteContact(contact, updateRemote).run {
                if (this.status == Result.Status.SUCCESS) {
                    // Delete from local
                    localDataSource.deleteContact(contact)
                }
                Logger.debug("deleteContact() remote done. Result = ${this.data}")
                this
            }
        }.run {
            // if favorite support is enabled, update the favorite list
            if (AppSettings.isFavoriteSupported(getContext()) && this.status == Result.Status.SUCCESS &&
                    this.data != null) {
                // When favorites are enabled and the delete succeeded with data, the caller
                // receives the favorite update's result instead of the delete result.
                updateFavoriteList()
            } else this
        }
    }

    /**
     * Blocks the caller until the search completes, through the Deferred built by
     * deferredSearchImAndSmsUsers.
     */
    fun searchImAndSmsUsersJava(searchKey: String): List<Contact> = runBlocking { deferredSearchImAndSmsUsers(searchKey).await() }

    override suspend fun saveContact(contact: Contact, updateRemote: Boolean): Result<Contact> {
        Logger.debug("saveContacts(contact = ${contact.toString(application)}, updateRemote = $updateRemote)")
        val result = if (!updateRemote) {
            localDataSource.saveContact(contact).apply {
                Logger.debug("saveContact() to local done. Result = ${this.data?.toString(application)}")
            }
        } else {
            // On the remote path the contact returned by the remote source, not the argument, is
            // stored locally, so the cache holds the remote's version.
            remoteDataSource.saveContact(contact, updateRemote).run {
                val savedContact = this.data
                if (this.status == Result.Status.SUCCESS && savedContact != null) {
                    localDataSource.saveContact(savedContact)
                }
                Logger.debug("saveContact() to remote done. Result = ${this.data?.toString(application)}")
                this
            }
        }

        // if favorite support is enabled, update the favorite list
        if (AppSettings.isFavoriteSupported(getContext()) && result.status == Result.Status.SUCCESS) {
            // Unlike deleteContact and updateContact, the favorite update's result is dropped and
            // the save result is returned.
            val savedContact = result.data
            if (savedContact != null) {
                Logger.debug("contact result not null.")
                updateFavoriteList(savedContact)
            }
        }
        return result
    }

    suspend fun searchImUsers(searchKey: String): List<Contact> {
        Logger.debug("searchImUsers(searchKey = $searchKey)")
        return localDataSource.searchImUsers(searchKey)
    }

    override suspend fun getContacts(forceFetch: Boolean): Result<List<Contact>> {
        Logger.debug("getContacts(forceFetch = $forceFetch))")
        // Only the save step is customised here: with favorites enabled a second remote call
        // fetches the favorite list, and if it yields no data an empty favorites list is saved
        // alongside the contacts.
        return getContacts(
                forceFetch = forceFetch,
                remote = { remoteDataSource.getContacts(forceFetch) },
                save = {
                    if (!AppSettings.isFavoriteSupported(getContext())) {
                        saveContactsAndFetch(it)
                    } else {
                        Logger.debug("Favorite contacts are supported")
                        val favoriteContactsResult = remoteDataSource.getFavoriteList()
                        val favoriteContacts = favoriteContactsResult.data ?: emptyList()
                        saveFavoriteContactsAndFetch(it, favoriteContacts)
                    }
                })
    }

    fun searchImUsersJava(searchKey: String): List<Contact> = runBlocking { deferredSearchImUsers(searchKey).await() }

    override suspend fun getNativeContacts(keyword: ContactSearch): Result<Cursor> {
        Logger.debug("getNativeContacts(searchKey ${keyword.searchKey}, filters = ${keyword.filters.size})")
        return localDataSource.getNativeContacts(keyword)
    }

    /**
     * The returned Cursor belongs to the caller, who must close it, as syncNames does with its own
     * query.
     */
    fun searchNativeContacts(search: ContactSearch): Result<Cursor> = runBlocking { deferredSearchNativeContacts(search).await() }

    override fun getSmallAvatar(imageView: ImageView, user: String, isGroup: Boolean, numberLength: Int, callback: AvatarLoadCallback?) {
        Logger.debug("getSmallAvatar(user = $user, isGroup = $isGroup) with default image")

        // Loading is left entirely to the remote source, which receives the view and callback
        // unchanged.
        remoteDataSource.getSmallAvatar(imageView, user, isGroup, numberLength, callback)
    }

    fun startConversation(activity: Activity, imUser: String) {
        Logger.debug("Starting conversation with $imUser")
        localDataSource.startConversation(activity, imUser)
    }

    override suspend fun getCorporateContacts(forceFetch: Boolean): Result<List<Contact>> {
        Logger.debug("getCorporateContacts(forceFetch = $forceFetch)")
        // Every step uses corporate variants, including the emptiness check, so a populated
        // general cache does not stop a corporate fetch and the general table is never written
        // here.
        return getContacts(
                forceFetch = forceFetch,
                local = { localDataSource.getCorporateContacts() },
                remote = { remoteDataSource.getCorporateContacts() },
                save = { saveCorporateContactsAndFetch(it) },
                hasLocal = { hasCorporateContacts() })
    }

    /**
     * Builds a map from lookup key to a name record and passes it to
     * application.updateContactDirectory. App contacts are keyed by imUser and by the SMS key of
     * each non-empty number. Native device contacts are added afterwards, so a native number whose
     * key matches an app contact's key replaces that entry. All keys of one contact share a single
     * data map.
     */
    suspend fun syncNames() {
        Logger.debug("*** syncNames() : start ***")
        val tmpMap: MutableMap<String, Map<String, String>> = HashMap()
        val localContactsFromApp = localDataSource.getAllContacts()
        localContactsFromApp.forEach { c ->
            var data: MutableMap<String, String> = HashMap()
            data["firstName"] = c.firstName
            data["lastName"] = c.lastName
            // The prefixes tell record origins apart: system- for contacts stored by the app,
            // native- for device contacts.
            data["contactId"] = "system-${c.contactId}"
            data["id"] = c.imUser

            // add imUser
            tmpMap[c.imUser] = data

            // add number
            if (c.extension.length > 0) {
                // Each non-empty number adds a key pointing to the same data map as the imUser
                // key; a key already present from an earlier contact is overwritten.
                tmpMap[AppSettings.toSmsKey(normalizeNumber(c.extension))] = data
            }
            if (c.workNumber.length > 0) {
                tmpMap[AppSettings.toSmsKey(normalizeNumber(c.workNumber))] = data
            }
            if (c.mobileNumber.length > 0) {
                tmpMap[AppSettings.toSmsKey(normalizeNumber(c.mobileNumber))] = data
            }
            if (c.homeNumber.length > 0) {
                tmpMap[AppSettings.toSmsKey(normalizeNumber(c.homeNumber))] = data
            }
        }

        // fetch native contacts
        val nativeContactsResult: Result<Cursor> = getNativeContacts(ContactSearch())
        // With no cursor the directory is still published with app contacts only, and the function
        // returns early.
        val nativeContacts = nativeContactsResult.data ?: run {
            application.updateContactDirectory(tmpMap)
            return
        }

        // The finally block closes the cursor even when a row read or a per-row numbers lookup
        // throws.
        try {
        while (nativeContacts.moveToNext()) {
            var idColumn = nativeContacts.getColumnIndex(ContactsContract.Data.CONTACT_ID)
            // rows without a contact id column are skipped
            if (idColumn >= 0) {
                // A null id becomes an empty string, and the row still produces a record with
                // contactId "native-".
                val id = if (nativeContacts.isNull(idColumn)) "" else (nativeContacts.getString(idColumn)
                        ?: "")
                var data: MutableMap<String, String> = HashMap()
                idColumn = nativeContacts.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                val firstName = if (nativeContacts.isNull(idColumn)) "" else (nativeContacts.getString(idColumn)
                        ?: "")
                data["firstName"] = firstName
                idColumn = nativeContacts.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
                val lastName = if (nativeContacts.isNull(idColumn)) "" else (nativeContacts.getString(idColumn)
                        ?: "")
                data["lastName"] = lastName
                data["contactId"] = "native-$id"
                // Runs a separate numbers lookup for every cursor row; only the map's keys are
                // used, and a lookup with null data adds nothing for that row.
                val numbers = getNumbersOfNativeContact(id)
                numbers.data?.keys
                        ?.iterator()
                        ?.forEach { tmpMap[AppSettings.toSmsKey(normalizeNumber(it))] = data }
            }
        }
        } finally {
            nativeContacts.close()
        }

        application.updateContactDirectory((tmpMap))
    }

    override suspend fun searchCorporateContacts(keyword: ContactSearch): Result<List<Contact>> {
        Logger.debug("searchForporateContacts(searchKey = ${keyword.searchKey}, filters = ${keyword.filters.size})")
        return localDataSource.searchCorporateContacts(keyword)
    }

    suspend fun updateContactTsgh(contact: Contact): Result<Boolean> {
        Logger.debug("updateContactTsgh(contact = ${contact.toString(application)})")
        // A failure returns at once. A success with data refreshes the favorite list whatever
        // AppSettings says, yet updateContact's result is still returned.
        val result = updateContact(contact)
        if (result.status != Result.Status.SUCCESS) {
            return result
        }
        if (result.data != null) {
            updateFavoriteList()
        }
        return result
    }

    override fun getContext(): Context = application

    /**
     * Mirrors deleteContact: remote first, local only after SUCCESS, and the argument contact is
     * written locally because the remote result holds only a Boolean.
     */
    override suspend fun updateContact(contact: Contact, updateRemote: Boolean): Result<Boolean> = if (!updateRemote) {
        localDataSource.updateContact(contact).apply {
            Logger.debug("updateContact() local done. Result = ${this.data}")
        }
    } else {
        remoteDataSource.updateContact(contact, updateRemote).run {
            if (this.status == Result.Status.SUCCESS) {
                // Update local
                localDataSource.updateContact(contact)
            }
            Logger.debug("updateContact() remote done. Result = ${this.data}")
            this
        }
    }.run {
        // if favorite support is enabled, update the favorite list
        if (AppSettings.isFavoriteSupported(getContext()) && this.status == Result.Status.SUCCESS &&
                this.data != null) {
            // With favorites enabled and a successful update carrying data, the favorite update's
            // result replaces the update result.
            updateFavoriteList()
        } else this
    }

    fun startVideoCall(activity: Activity, number: String, name: String) {
        Logger.debug("Starting video call with $name, $number")
        localDataSource.startVideoCall(activity, number, name)
    }

    /**
     * With favorites disabled only the local store changes. Otherwise the whole favorite list is
     * read from local storage, edited for this contact and sent to the remote, and local storage
     * follows only when the remote reports SUCCESS with data true. Example: local favorites [X, Y]
     * and contact Z with isFavorite true sends [X, Y, Z]; with isFavorite false it sends [X, Y]
     * minus any entry sharing Z's contactId.
     */
    override suspend fun updateFavoriteList(contact: Contact, contacts: List<Contact>): Result<Boolean> {
        Logger.debug("updateFavoriteList(contact = ${contact.toString(application)}, favorites = ${contacts.size})")
        if (!AppSettings.isFavoriteSupported(getContext())) {
            return localDataSource.updateFavoriteList(contact)
        }
        // A missing local list starts from an empty mutable list.
        val favorites = localDataSource.getFavoriteList().data?.toMutableList() ?: ArrayList()
        if (contact.isFavorite) {
            favorites.add(contact)
        } else {
            favorites.removeAll { it.contactId == contact.contactId }
        }
        val updateResult = remoteDataSource.updateFavoriteList(contacts = favorites)
        Logger.error("remoteResult= ${updateResult.status}, ${updateResult.data} ")
        if (updateResult.status == Result.Status.SUCCESS && updateResult.data == true) {
            localDataSource.updateFavoriteList(contact)
        }
        return updateResult
    }

    /**
     * forceFetch false never touches the network; a successful remote fetch returns the groups as
     * saved, and a failure falls back to local groups.
     */
    override suspend fun getContactGroups(forceFetch: Boolean): List<ContactGroup> {
        Logger.debug("getContactGroups(forceFetch = $forceFetch))")
        if (!forceFetch) {
            return localDataSource.getContactGroups()
        }

        val contactGroupFetchResult = remoteDataSource.fetchContactGroups()

        if (contactGroupFetchResult.status == Result.Status.SUCCESS) {
            // The remote tree is flattened with parent ids before saving, so local storage holds a
            // flat list that getLocalContactGroups can query by parent.
            val modularContactGroups = parseContactGroups(contactGroupFetchResult.data!!)
            return saveContactGroups(modularContactGroups)
        } else {
            Logger.error("Fetching Contact Groups from Remote Source failed")
            //Fetching failed.
            return localDataSource.getContactGroups()
        }
    }

    override suspend fun getFavoriteContactsTsgh(forceFetch: Boolean): Result<List<Contact>> {
        Logger.debug("getFavoriteContactsTsgh(forceFetch = $forceFetch)")
        // localWithQuery makes both the cached path and the failure fallback read the favorites
        // query, while the emptiness check still uses the general table; the save fetches the
        // remote favorite list again to mark favorites.
        return getContacts(
                forceFetch = forceFetch,
                remote = { remoteDataSource.getFavoriteContactsTsgh() },
                localWithQuery = { localDataSource.getFavoriteContactsTsgh() },
                save = { saveFavoriteContactsAndFetch(it, remoteDataSource.getFavoriteList().data ?: emptyList()) })
    }

    override suspend fun getContact(id: String, forceFetch: Boolean): Result<Contact?> {
        Logger.debug("getContact(id = $id, forceFetch = $forceFetch)")
        // A forced fetch returns the remote contact without storing it locally.
        if (forceFetch) {
            return remoteDataSource.getContact(id)
        }
        return localDataSource.getContact(id)
    }

    fun startAudioCall(activity: Activity, number: String, name: String) {
        Logger.debug("Starting audio call with $name, $number")
        localDataSource.startAudioCall(activity, number, name)
    }

    /**
     * Because runBlocking waits for its async children, each deferred helper blocks the caller and
     * returns a Deferred that has already completed.
     */
    fun deferredFavoriteImList(searchKey: String): Deferred<List<Contact>> = runBlocking { async { getFavoriteImListTsgh(searchKey) } }

    fun deferredGetNumbersOfNativeContact(id: String): Deferred<Result<Map<String, String>>> =
            runBlocking { async { getNumbersOfNativeContact(id) } }

    fun deferredSearchImAndSmsUsers(searchKey: String): Deferred<List<Contact>> = runBlocking { async { searchImAndSmsUsers(searchKey) } }

    fun deferredSearchImUsers(searchKey: String): Deferred<List<Contact>> = runBlocking { async { searchImUsers(searchKey) } }

    fun deferredSearchNativeContacts(search: ContactSearch): Deferred<Result<Cursor>> = runBlocking { async { getNativeContacts(search) } }

    suspend fun deleteContactTsgh(contact: Contact): Result<Boolean> {
        Logger.debug("deleteContactTsgh(contact = ${contact.toString(application)})")
        // Unlike deleteContact's own favorite step, this refresh ignores AppSettings, and its
        // result replaces the delete result on success.
        val deleteResult = deleteContact(contact)
        if (deleteResult.status != Result.Status.SUCCESS || deleteResult.data == null) {
            return deleteResult
        }

        return updateFavoriteList()
    }

    suspend fun fetchContactsInBackground(): Result<List<Contact>> {
        Logger.debug("fetchContactsInBackground()")
        // Always forces a remote fetch, choosing the Uchat list when DeviceUtils reports the Uchat
        // app and the general list otherwise.
        return if (DeviceUtils.isUchatApp()) getUchatContacts(true) else getContacts(true)
    }

    fun getBigAvatar(imageView: ImageView, user: String, isGroup: Boolean, numberLength: Int, callback: AvatarLoadCallback?) {
        Logger.debug("getBigAvatar(user = $user, isGroup = $isGroup)")
        // Like getSmallAvatar, the view, user and callback pass straight to the remote source.
        remoteDataSource.loadBigAvatar(imageView, user, isGroup, numberLength, callback)
    }

    /**
     * Reads child groups from the flat local group table saved by getContactGroups.
     */
    suspend fun getLocalContactGroups(contactGroupCode: Int): List<ContactGroup> = localDataSource.getChildContactGroups(contactGroupCode)
}
