/*
 * Serves contact data from two databases: a local one holding contacts and contact groups, and a
 * corporate one holding contacts only. Most suspend methods move to ioDispatcher, run one DAO call
 * and wrap the outcome in Result.success; a few return the DAO value unwrapped. Any write of
 * contacts first calls prepare with the context, and the bulk saves then read the whole table
 * back. The non-suspend lookups block the calling thread with runBlocking, while the call and chat
 * actions hand off to the application.
 */
package com.welsanor.contacts.refactor.data.source.local

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.widget.ImageView
import com.welsanor.contacts.refactor.data.source.ContactDataSource
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import unnamed.AvatarLoadCallback
import unnamed.BaseLocalDataSource
import unnamed.Contact2
import unnamed.ContactGroup
import unnamed.Logger
import unnamed.NativeContactsUtil
import unnamed.SearchQuery

/**
 * ioDispatcher defaults to Dispatchers.IO but can be passed in, and every withContext switch below
 * uses it.
 */
class ContactsLocalDataSource(
        private val application: FrsipApplication,
        private val contactsDatabase: ContactsDatabase,
        private val corporateDatabase: ContactsCorporateDatabase,
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseLocalDataSource(application), ContactDataSource {

    /**
     * The DAOs are fetched once, when the object is built, and reused for every call.
     */
    internal val localContactDao: ContactDao = contactsDatabase.contactDao()
    internal val contactGroupDao: ContactGroupDao = contactsDatabase.contactGroupDao()
    /**
     * This has the same ContactDao type as localContactDao but comes from the corporate database,
     * so the same queries run against a separate store.
     */
    internal val corporateContactDao: ContactDao = corporateDatabase.contactDao()

    /**
     * Returns the same contact object it was given, after prepare, inside a success Result; an
     * exception from the DAO is not caught here and reaches the caller.
     */
    override suspend fun saveContact(contact: Contact2, remote: Boolean) = withContext(ioDispatcher) {
        contact.prepare(context)
        localContactDao.insert(contact)
        Result.success(contact)
    }

    override suspend fun updateContact(contact: Contact2, remote: Boolean) = withContext(ioDispatcher) {
        contact.prepare(context)
        localContactDao.update(contact)
        Result.success(true)
    }

    override suspend fun deleteContact(contact: Contact2, remote: Boolean) = withContext(ioDispatcher) {
        localContactDao.delete(contact)
        Result.success(true)
    }

    override suspend fun getNumbersOfNativeContact(id: String) = withContext(ioDispatcher) {
        Result.success(NativeContactsUtil.getNumbers(context, id))
    }

    override suspend fun getNativeContacts(searchQuery: SearchQuery): Result<Cursor> = withContext(ioDispatcher) {
        Result.success(NativeContactsUtil.getContactsCursor(context, searchQuery))
    }

    /**
     * The Result holds the whole local table after the insert, so rows saved earlier are included
     * too.
     */
    override suspend fun saveContactsAndFetch(contacts: List<Contact2>) = withContext(ioDispatcher) {
        saveAndFetch(localContactDao, contacts)
    }

    override suspend fun getContacts(remote: Boolean) = withContext(ioDispatcher) {
        Logger.d("getContacts()")
        val result: Result<List<Contact2>> = Result.success(localContactDao.getContactsByFilter(contactFilter()))
        Logger.d("Result = ${result.data?.size}")
        result
    }

    override suspend fun getContact(id: String, remote: Boolean) = withContext(ioDispatcher) {
        Result.success(localContactDao.getById(id))
    }

    /**
     * The two lists are joined local first, then tsgh, and stored in the local table; the result
     * is that entire table, favorites or not, so two favorites saved into a table of ten rows
     * return twelve rows.
     */
    override suspend fun saveFavoriteContactsAndFetch(localFavorites: List<Contact2>, tsghFavorites: List<Contact2>) = withContext(ioDispatcher) {
        saveAndFetch(localContactDao, localFavorites + tsghFavorites)
    }

    /**
     * Only the given contact is prepared and updated, with the same steps as updateContact.
     */
    override suspend fun updateFavoriteList(contact: Contact2, favoriteList: List<Contact2>) = withContext(ioDispatcher) {
        contact.prepare(context)
        localContactDao.update(contact)
        Result.success(true)
    }

    /**
     * Runs on the caller's dispatcher rather than ioDispatcher, and returns whatever insertAll
     * returns without a Result wrapper.
     */
    suspend fun saveContactGroups(contactGroups: List<ContactGroup>): List<ContactGroup> {
        Logger.d("saveContactGroupsForced(contacts = ${contactGroups.size})")
        return contactGroupDao.insertAll(contactGroups)
    }

    /**
     * Inserts first and then reads the whole table, so the result holds every stored row, not just
     * the ones passed in. Every write prepares the contact first (its list section and sort name),
     * as the list is read in that order.
     */
    private suspend fun saveAndFetch(dao: ContactDao, contacts: List<Contact2>) = withContext(ioDispatcher) {
        contacts.forEach { it.prepare(context) }
        dao.insertAll(contacts)
        Result.success(dao.getAll())
    }

    /**
     * A count of zero gives false and any positive count gives true; this also runs on the
     * caller's dispatcher.
     */
    override suspend fun hasLocalContacts(): Boolean {
        Logger.d("hasLocalContacts()")
        val count = localContactDao.count()
        Logger.d("Count = $count")
        return count > 0
    }

    /**
     * Runs the same favoriteFilter query on the local table as getFavoriteContactsTsgh.
     */
    override suspend fun getFavoriteList() = withContext(ioDispatcher) {
        Logger.d("getFavoriteList()")
        val result: Result<List<Contact2>> = Result.success(localContactDao.getContactsByFilter(favoriteFilter()))
        Logger.d("Result = ${result.data?.size}")
        result
    }

    /**
     * Corporate contacts
     */

    override suspend fun hasCorporateContacts(): Boolean {
        Logger.d("hasCorporateContacts()")
        val count = corporateContactDao.count()
        Logger.d("Count = $count")
        return count > 0
    }

    /**
     * Same insert-then-read-all path as the local bulk save, but on the corporate table, so the
     * result lists every corporate contact.
     */
    override suspend fun saveCorporateContactsAndFetch(contacts: List<Contact2>) = withContext(ioDispatcher) {
        saveAndFetch(corporateContactDao, contacts)
    }

    /**
     * Uses the same contactFilter as getContacts, but reads the corporate table instead of the
     * local one.
     */
    override suspend fun getCorporateContacts(remote: Boolean) = withContext(ioDispatcher) {
        Logger.d("getCorporateContacts()")
        val result: Result<List<Contact2>> = Result.success(corporateContactDao.getContactsByFilter(contactFilter()))
        Logger.d("Result = ${result.data?.size}")
        result
    }

    /**
     * The group list comes back bare, not inside a Result, unlike the contact reads above.
     */
    override suspend fun getContactGroups(remote: Boolean) = withContext(ioDispatcher) {
        Logger.d("getContactGroups()")
        contactGroupDao.getAll()
    }

    override suspend fun getFavoriteContactsTsgh(remote: Boolean) = withContext(ioDispatcher) {
        Logger.d("getFavoriteContactsTsgh()")
        val result: Result<List<Contact2>> = Result.success(localContactDao.getContactsByFilter(favoriteFilter()))
        Logger.d("Result = ${result.data?.size}")
        result
    }

    override suspend fun searchContacts(searchQuery: SearchQuery) = withContext(ioDispatcher) {
        Result.success(localContactDao.search(searchQuery))
    }

    override suspend fun searchCorporateContacts(searchQuery: SearchQuery) = withContext(ioDispatcher) {
        Result.success(corporateContactDao.search(searchQuery))
    }

    override fun getSmallAvatar(imageView: ImageView, user: String, isCaching: Boolean,
                                 dimension: Int, callback: AvatarLoadCallback?) {
        Logger.d("Get small avatar ignoring")
    }

    override fun getContext(): Context = application

    /**
     * runBlocking has no dispatcher here, so the query runs on the calling thread and holds it
     * until the DAO returns; a missing row gives null.
     */
    override fun getContactById(id: String): Contact2?
            = runBlocking { localContactDao.getById(id) }

    override fun getContactByNumber(number: String): Contact2?
            = runBlocking { localContactDao.getByNumber(number) }

    override fun getContactByImUser(imUser: String): Contact2?
            = runBlocking { localContactDao.getByImUser(imUser) }

    /**
     * Both number forms go to the DAO unchanged, and the match is decided inside its query.
     */
    override fun getContactBySmsNumber(number: String, numberWithCode: String): Contact2?
            = runBlocking { localContactDao.getBySmsNumber(number, numberWithCode) }

    /**
     * The call is handed to the application, and the log line is written only after startCall
     * returns.
     */
    override fun startAudioCall(activity: Activity, number: String, name: String) {
        application.startCall(activity, number, name)
        Logger.d("Start audio call to $name, $number started")
    }

    override fun startVideoCall(activity: Activity, number: String, name: String) {
        application.openChat(activity, number, name)
        Logger.d("Start video call to $name, $number started")
    }

    override fun startConversation(activity: Activity, imUser: String) {
        application.showChatScreen(activity, imUser)
        Logger.d("Start conversation activity to $imUser started")
    }

    /**
     * This search, the one below and the group reads return DAO values directly with no Result
     * wrapper.
     */
    override suspend fun searchImUsers(user: String) = withContext(ioDispatcher) {
        localContactDao.searchImUsers(user)
    }

    override suspend fun searchImAndSmsUsers(user: String) = withContext(ioDispatcher) {
        localContactDao.searchImAndSmsUsers(user)
    }

    override suspend fun getContactGroupById(contactGroupId: Int) = withContext(ioDispatcher) {
        contactGroupDao.getById(contactGroupId)
    }

    override suspend fun getCorporateContact(contactId: String) = withContext(ioDispatcher) {
        Result.success(corporateContactDao.getById(contactId))
    }

    /**
     * Looks up groups whose parent is contactGroupId, on ioDispatcher.
     */
    suspend fun getChildContactGroups(contactGroupId: Int) = withContext(ioDispatcher) {
        contactGroupDao.getChildren(contactGroupId)
    }

    /**
     * Reads every local row through getAll, without the contactFilter that getContacts applies.
     */
    suspend fun getAllContacts() = withContext(ioDispatcher) {
        Logger.d("getAllContacts()")
        localContactDao.getAll()
    }

    override suspend fun getFavoriteImList(imUser: String) = withContext(ioDispatcher) {
        localContactDao.getFavoriteImList(imUser)
    }
}
