/*
 * Takes one contact through its whole life on the stub backend. It is saved, listed, renamed,
 * fetched, made favourite and deleted through ContactsRemoteDataSource, and each step is checked
 * against what the server returns next. The source is built only after signIn, from the address
 * RequestManager gives for the app at that moment. Every call is wrapped in await, and data!!
 * expects each step to succeed.
 */
package com.welsanor.contacts.refactor.data.source.remote

import com.welsanor.contacts.TestContactsApplication
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import unnamed.Contact
import unnamed.RequestManager
import unnamed.RetrofitClient

@RunWith(RobolectricTestRunner::class)
@Config(application = TestContactsApplication::class)
class ContactsRemoteDataSourceTest {
    private val app = RuntimeEnvironment.getApplication() as TestContactsApplication
    @get:Rule
    val stub = StubServerRule()
    private val server get() = stub.server

    @Test
    fun aSavedContactIsListedChangedMadeFavouriteAndDeletedOnTheServer() {
        server.signIn(app, "1001")
        val source = ContactsRemoteDataSource(app, RetrofitClient.getClient(app, RequestManager.getAddress(app)))

        // The contact the server returns is the one reused by every later call, so its userId is
        // what getContact looks up.
        val saved = await { source.saveContact(Contact(firstName = "Ann", lastName = "Lee", mobileNumber = "5551"), true) }.data!!
        assertEquals(listOf("Ann Lee 5551"), await { source.getContacts(true) }.data!!.map { "${it.firstName} ${it.lastName} ${it.mobileNumber}" })

        // The change is made on the returned object itself. updateContact sends it, and getContact
        // reads it back by userId to show that the server kept it.
        saved.lastName = "Ng"
        assertTrue(await { source.updateContact(saved, true) }.data!!)
        assertEquals("Ng", await { source.getContact(saved.userId, true) }.data!!.lastName)

        assertTrue(await { source.updateFavoriteList(saved, listOf(saved)) }.data!!)
        // The favourite list is read through getDisplayName, so the expected entry is the first
        // name and the new last name, then the mobile number.
        assertEquals(listOf("Ann Ng 5551"), await { source.getFavoriteList() }.data!!.map { "${it.getDisplayName(app)} ${it.mobileNumber}" })

        // Deleting the contact must also drop it from the favourite list, which the last check
        // reads.
        assertTrue(await { source.deleteContact(saved, true) }.data!!)
        assertTrue(await { source.getContacts(true) }.data!!.isEmpty())
        assertTrue(await { source.getFavoriteList() }.data!!.isEmpty())
    }
}
