/*
 * Runs the editor through real activities. The main looper is idled after UI steps so that posted
 * work runs before the assertions. The editor is not launched by Robolectric itself: the intent
 * the add-contact button recorded is taken from the main activity's shadow and used to build
 * ContactEditorActivity by hand. The saved contact is then checked in the stub's request log
 * rather than in the UI.
 */
package com.welsanor.contacts

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.welsanor.contacts.refactor.edit.ContactEditorActivity
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The contact editor: signed in, the user types a number on the dialer and adds it as a contact;
 * the editor asks for a name and then saves the contact to the server's phonebook.
 */
@RunWith(RobolectricTestRunner::class)
class ContactEditorJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aNumberFromTheDialerIsSavedAsAContact() {
        stub.server.addUser("1001", "secret").settings.put("meetMe", true)
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<EditText>(R.id.Adress).setText("1005")
        main.findViewById<View>(R.id.addContact).performClick()
        // The intent's extras carry the dialed number, which the editor shows in its phone field.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ContactEditorActivity::class.java.name, intent.component?.className)
        val editor = Robolectric.buildActivity(ContactEditorActivity::class.java, intent).setup().get()
        assertEquals("1005", editor.binding.phoneEdit.text.toString())

        shadowOf(editor).clickMenuItem(R.id.menuDone)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please enter a name", editor.binding.firstNameLayout.error.toString())
        // With the name missing, pressing Done only sets the field error, and the editor stays
        // open.
        assertFalse(editor.isFinishing)

        editor.binding.firstNameEdit.setText("Eve")
        shadowOf(editor).clickMenuItem(R.id.menuDone)
        // The editor finishing is taken as the sign that the save is done, and only then is the
        // request log searched.
        waitFor { editor.isFinishing }
        // Exactly one POST to a path ending in /phonebook is expected. single throws if there is
        // none or more than one.
        val saved = stub.server.requests().single { it.path.startsWith("post/") && it.path.endsWith("/phonebook") }
        assertEquals("Eve", saved.param("firstname"))
        assertEquals("1005", saved.param("phone_number"))
    }
}
