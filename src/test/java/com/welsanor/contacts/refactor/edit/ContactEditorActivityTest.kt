/*
 * Checks the contact editor under Robolectric with a real Koin graph: a new contact is validated
 * when saved, and a stored contact is loaded and edits are guarded when leaving. setUp writes a
 * user name unique to the run into the default preferences and points RequestManager at a closed
 * local port. Koin is restarted with contactsModule before each test and stopped after it, so the
 * activity and the test resolve the same ContactsLocalDataSource. launch builds the activity from
 * its own createIntent. waitFor pumps the main looper until asynchronous loads have landed.
 */
package com.welsanor.contacts.refactor.edit

import android.os.Looper
import android.preference.PreferenceManager
import com.welsanor.contacts.R
import com.welsanor.contacts.TestContactsApplication
import com.welsanor.contacts.refactor.data.source.local.ContactsLocalDataSource
import com.welsanor.contacts.refactor.di.contactsModule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import unnamed.Contact
import unnamed.RequestManager
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = TestContactsApplication::class)
class ContactEditorActivityTest {
    private lateinit var app: TestContactsApplication

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as TestContactsApplication
        // System.nanoTime makes the user name differ on every run, so two tests never write as the
        // same user.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("com.welsanor.frsiplibrary.profile.Profile.USERNAME", "editor-${System.nanoTime()}")
            .putString("com.welsanor.frsiplibrary.profile.Profile.DOMAIN", "pbx.example")
            .commit()
        // no server: nothing listens on this port
        RequestManager.setHttpsAddress(app, "http://localhost:" + ServerSocket(0).use { it.localPort })
        stopKoin() // the app's own Koin of an earlier test
        // Started only after stopKoin, so this test's singletons are new and bound to this test's
        // application.
        startKoin {
            androidContext(app)
            modules(contactsModule)
        }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Uses the same intent factory the app uses. A null contact opens the screen for adding, a
     * contact with only an id opens it for editing.
     */
    private fun launch(contact: Contact?): ContactEditorActivity {
        val controller = Robolectric.buildActivity(ContactEditorActivity::class.java,
            ContactEditorActivity.createIntent(app, contact))
        // The theme is set before setup creates the activity, because setup inflates the toolbar
        // and supportActionBar, which need an AppCompat theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return controller.setup().get()
    }

    /**
     * Tries up to 300 times, idling the main looper and then sleeping 10 ms, so work on other
     * threads has about 3 seconds to post its result. After that the AssertionError ends the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    @Test
    fun aNewContactNeedsANameAndAValidEmail() {
        val activity = launch(null)
        val binding = activity.binding
        assertEquals("Add contact", activity.supportActionBar?.title)

        // A phone number alone is not enough: saving with an empty first name keeps the activity
        // open and puts the error on the first name field.
        binding.phoneEdit.setText("1001")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menuDone))
        // Idling runs anything the save posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please enter a name", binding.firstNameLayout.error.toString())
        assertFalse(activity.isFinishing)

        // Once a name is given, its error is cleared and the incomplete e-mail address becomes the
        // only thing that blocks saving.
        binding.firstNameEdit.setText("Ann")
        binding.emailEdit.setText("ann@")
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menuDone))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, binding.firstNameLayout.error)
        assertEquals("Invalid e-mail address", binding.emailLayout.error.toString())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aStoredContactOpensWithItsValuesAndChangesAreConfirmedOnLeaving() {
        // This comes from the Koin graph started in setUp, the same one the activity resolves, so
        // the saved row is visible to the editor.
        val local = KoinJavaComponent.get<ContactsLocalDataSource>(ContactsLocalDataSource::class.java)
        runBlocking {
            // runBlocking waits for the suspending save, so the row exists before any editor is
            // launched.
            local.saveContact(Contact(contactId = "7", firstName = "Ann", lastName = "Lee", phoneNumber = "1001",
                email = "ann@pbx.example", smsNumber = "+(852)12345678"), false)
        }

        // Only the contactId is passed, so the editor must load the rest itself. waitFor detects
        // this by watching the first name field fill in.
        var activity = launch(Contact(contactId = "7"))
        waitFor { activity.binding.firstNameEdit.text.toString() == "Ann" }
        val binding = activity.binding
        assertEquals("Edit contact", activity.supportActionBar?.title)
        assertEquals("Lee", binding.lastNameEdit.text.toString())
        assertEquals("1001", binding.phoneEdit.text.toString())
        // The stored smsNumber is shown split: for +(852)12345678 the bracketed digits 852 go to
        // primaryPhoneEdit and 12345678 to altPhoneEdit.
        assertEquals("852", binding.primaryPhoneEdit.text.toString())
        assertEquals("12345678", binding.altPhoneEdit.text.toString())

        // nothing changed: back leaves without asking
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        // a change: back asks whether to save it
        activity = launch(Contact(contactId = "7"))
        waitFor { activity.binding.firstNameEdit.text.toString() == "Ann" }
        activity.binding.lastNameEdit.setText("Lee-Smith")
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // With an unsaved change, back leaves the activity open and shows an alert dialog.
        assertFalse(activity.isFinishing)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
