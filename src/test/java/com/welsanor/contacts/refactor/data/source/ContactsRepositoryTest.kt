/*
 * Builds ContactsRepository over in-memory Room databases and a Retrofit client aimed at a port
 * with no listener, so every remote call fails and results come from the local source. The first
 * test checks list order, the fallback of a forced refresh, and lookups by number and by id. The
 * second checks how nested department groups are flattened, that a department search includes
 * sub-departments, and that typed wildcards match literally.
 */
package com.welsanor.contacts.refactor.data.source

import androidx.room.Room
import com.welsanor.contacts.TestContactsApplication
import com.welsanor.contacts.refactor.data.source.local.ContactsCorporateDatabase
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase
import com.welsanor.contacts.refactor.data.source.local.ContactsLocalDataSource
import com.welsanor.contacts.refactor.data.source.remote.ContactsRemoteDataSource
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.Contact
import unnamed.ContactGroupResponse
import unnamed.ContactSearch
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = TestContactsApplication::class)
class ContactsRepositoryTest {
    private lateinit var app: TestContactsApplication
    private lateinit var contactsDatabase: ContactsDatabase
    private lateinit var corporateDatabase: ContactsCorporateDatabase
    private lateinit var repository: ContactsRepository

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as TestContactsApplication
        // An in-memory database starts empty for each test. allowMainThreadQueries stops Room from
        // throwing when it is queried on the calling thread.
        contactsDatabase = Room.inMemoryDatabaseBuilder(app, ContactsDatabase::class.java).allowMainThreadQueries().build()
        corporateDatabase = Room.inMemoryDatabaseBuilder(app, ContactsCorporateDatabase::class.java).allowMainThreadQueries().build()
        // a port nobody listens on: the server cannot be reached
        val port = ServerSocket(0).use { it.localPort }
        val retrofit = Retrofit.Builder().baseUrl("http://localhost:$port/")
            .addConverterFactory(GsonConverterFactory.create()).build()
        // The local source and the repository both run on Dispatchers.IO, and runBlocking in the
        // tests waits for that work to finish.
        repository = ContactsRepository(app, ContactsRemoteDataSource(app, retrofit),
            ContactsLocalDataSource(app, contactsDatabase, corporateDatabase, Dispatchers.IO), Dispatchers.IO)
    }

    @After
    fun tearDown() {
        // Closing the in-memory databases throws their data away between tests.
        contactsDatabase.close()
        corporateDatabase.close()
    }

    @Test
    fun savedContactsComeBackInListOrderAndAFailedRefreshKeepsThem() = runBlocking {
        repository.saveContact(Contact(contactId = "2", firstName = "Zoe", lastName = "Adams", mobileNumber = "5551002"), false)
        repository.saveContact(Contact(contactId = "1", firstName = "Ann", lastName = "Lee", phoneNumber = "1001"), false)
        repository.saveContact(Contact(contactId = "3", firstName = "Bob", lastName = "Ng", isFavorite = true), false)

        // Ann Lee comes before Zoe Adams even though Adams sorts before Lee, so contacts that are
        // not favourites are ordered by first or display name, not by last name.
        val local = repository.getContacts(false)
        assertEquals(Result.Status.SUCCESS, local.status)
        // the favourite first, then by name
        assertEquals(listOf("Bob Ng", "Ann Lee", "Zoe Adams"), local.data!!.map { it.getDisplayName(app) })

        // the server cannot be reached: a forced refresh falls back to what is stored
        val refreshed = repository.getContacts(true)
        assertEquals(Result.Status.SUCCESS, refreshed.status)
        // The same order seen as ids: favourite 3, then 1 (Ann), then 2 (Zoe).
        assertEquals(listOf("3", "1", "2"), refreshed.data!!.map { it.contactId })

        // Ann is found by her phone number 1001. Zoe is looked up by her contact id.
        assertEquals("Ann Lee", repository.getContactByNumber("1001")?.getDisplayName(app))
        assertEquals("Zoe Adams", repository.getContactById("2")?.getDisplayName(app))
    }

    @Test
    fun searchingADepartmentFindsContactsOfItsSubDepartments() = runBlocking {
        // Sales (10) has one child, Sales East (11). Support (20) has none.
        val groups = repository.parseContactGroups(listOf(
            ContactGroupResponse(10, "Sales", "S", listOf(ContactGroupResponse(11, "Sales East", "SE"))),
            ContactGroupResponse(20, "Support", "SUP")))
        // Top-level groups come first with parentId -1, and then the nested group with its
        // parent's id: 10, 20, then 11 under 10.
        assertEquals(listOf(10 to -1, 20 to -1, 11 to 10), groups.map { it.id to it.parentId })
        repository.saveContactGroups(groups)

        repository.saveContact(Contact(contactId = "a", firstName = "Amy", lastName = "East", groupId = 11), false)
        repository.saveContact(Contact(contactId = "b", firstName = "Amos", lastName = "Sales", groupId = 10), false)
        repository.saveContact(Contact(contactId = "c", firstName = "Amelia", lastName = "Help", groupId = 20), false)

        // "am" within department 10 matches Amos (group 10) and Amy (group 11, a child of 10), but
        // not Amelia (group 20).
        val sales = repository.searchContacts(ContactSearch("am", selectedDepartment = 10)).data!!
        assertEquals(setOf("a", "b"), sales.map { it.contactId }.toSet())
        val all = repository.searchContacts(ContactSearch("am")).data!!
        // With no department chosen, all three "Am" names match.
        assertEquals(3, all.size)
        // wildcards typed by the user are taken literally
        assertTrue(repository.searchContacts(ContactSearch("%")).data!!.isEmpty())
    }
}
