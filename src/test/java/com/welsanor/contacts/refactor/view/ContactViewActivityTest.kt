/*
 * Checks how the contact view screen lays out a contact's numbers and e-mail address. Tapping a
 * row calls its number, and the row's button opens a chat. The contact travels as Gson JSON under
 * ContactViewActivity.CONTACT with LOCAL_ONLY set, and RequestManager points at a closed local
 * port. Calls and chats are read back from TestContactsApplication as pairs of number and display
 * name.
 */
package com.welsanor.contacts.refactor.view

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.welsanor.contacts.R
import com.welsanor.contacts.TestContactsApplication
import com.welsanor.contacts.refactor.di.contactsModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.Contact
import unnamed.RequestManager
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = TestContactsApplication::class)
class ContactViewActivityTest {
    private lateinit var app: TestContactsApplication

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as TestContactsApplication
        // Writes a user name unique to this run and a domain into the default preferences before
        // any activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("com.welsanor.frsiplibrary.profile.Profile.USERNAME", "viewer-${System.nanoTime()}")
            .putString("com.welsanor.frsiplibrary.profile.Profile.DOMAIN", "pbx.example")
            .commit()
        // no server: nothing listens on this port (a local-only contact is not fetched)
        RequestManager.setHttpsAddress(app, "http://localhost:" + ServerSocket(0).use { it.localPort })
        // Koin is started here and stopped in tearDown, so each test gets its own graph built on
        // this test's application.
        startKoin {
            androidContext(app)
            modules(contactsModule)
        }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun eachNumberIsCalledFromItsRowAndOnlyTheFirstShowsTheNumberIcon() {
        val contact = Contact(contactId = "7", firstName = "Ann", lastName = "Lee", mobileNumber = "2001",
            phoneNumber = "1001", email = "ann@pbx.example")
        val intent = Intent(app, ContactViewActivity::class.java)
            .putExtra(ContactViewActivity.CONTACT, Gson().toJson(contact))
            .putExtra(ContactViewActivity.LOCAL_ONLY, true)
        val activity = Robolectric.buildActivity(ContactViewActivity::class.java, intent).setup().get()
        // Idling runs whatever the activity posted during setup before its views are read.
        shadowOf(Looper.getMainLooper()).idle()

        // mobile first, then the work number; its number icon keeps its place but is hidden
        assertEquals("2001", activity.findViewById<TextView>(R.id.textMessageNumber).text.toString())
        assertEquals("1001", activity.findViewById<TextView>(R.id.textWorkNumber).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutWorkNumber).visibility)
        // imageBirthday is the number icon of the second row. Being INVISIBLE rather than GONE, it
        // still takes its layout space.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.imageBirthday).visibility)
        // With no third number, that row is GONE and takes no space at all.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutOtherNumber).visibility)
        assertEquals("ann@pbx.example", activity.findViewById<TextView>(R.id.textMobileNumber).text.toString())

        // a row calls its number, the row's button writes to it
        activity.findViewById<View>(R.id.layoutWorkNumber).performClick()
        activity.findViewById<View>(R.id.buttonMessageNumber).performClick()
        // Each list holds exactly one pair, so the row click did not also open a chat and the
        // button did not also start a call. Both are named by first and last name.
        assertEquals(listOf("1001" to "Ann Lee"), app.startedCalls)
        assertEquals(listOf("2001" to "Ann Lee"), app.openedChats)
    }
}
