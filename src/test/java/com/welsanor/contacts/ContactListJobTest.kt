/*
 * Covers MainActivity's contacts tab against the stub backend. openContactsTab signs a user in,
 * builds the main activity, clicks the contacts menu entry and idles the main looper so that the
 * tab's fragment and views exist before they are looked up. The list fills and filters
 * asynchronously, so every check polls the visible rows with waitFor instead of reading them once.
 * The first test searches with a partial, lowercase text. The second pushes the Online filter
 * straight into the fragment's view model and expects the empty placeholder, because no presence
 * ever arrives.
 */
package com.welsanor.contacts

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.contacts.refactor.list.ContactListViewModel
import com.welsanor.contacts.refactor.main.ContactsFragment
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The contacts tab: signed in, the user opens it and sees the phonebook the server keeps; a text
 * typed in its search narrows the list to the contacts that match; the Online filter keeps the
 * contacts whose presence says they are online.
 */
@RunWith(RobolectricTestRunner::class)
class ContactListJobTest {

    @get:Rule
    val stub = StubServerRule()

    /**
     * Reads only the child views laid out at the moment, so the result is what is on screen, not
     * the adapter's item count. Each row's textName is expected as first and last name joined by a
     * space, for example "Ann Lee".
     */
    private fun names(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textName).text.toString() }

    /** Signs [user] in and opens the main screen's contacts tab. */
    private fun openContactsTab(user: String): MainActivity {
        AppHost.signIn(stub.server, user, "secret")
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.menu_contacts_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    @Test
    fun thePhonebookIsListedAndSearched() {
        stub.server.addUser("1001", "secret")
        stub.server.contacts().addContact(JSONObject().put("firstname", "Ann").put("lastname", "Lee").put("phone_number", "1002"))
        stub.server.contacts().addContact(JSONObject().put("firstname", "Bob").put("lastname", "Stone").put("phone_number", "1003"))
        val main = openContactsTab("1001")

        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { names(list) == listOf("Ann Lee", "Bob Stone") }
        // The lowercase "sto" matches "Stone", so the search ignores case. Nothing in Ann Lee's
        // name or number contains it.
        main.findViewById<EditText>(R.id.searchText).setText("sto")
        waitFor { names(list) == listOf("Bob Stone") }
        // An empty search text brings back the full list.
        main.findViewById<EditText>(R.id.searchText).setText("")
        waitFor { names(list) == listOf("Ann Lee", "Bob Stone") }
    }

    @Test
    fun theOnlineFilterBeforeAnyPresenceShowsNoOneOnline() {
        // a user of its own: the app keeps each user's contacts store open
        stub.server.addUser("1004", "secret")
        stub.server.contacts().addContact(JSONObject().put("firstname", "Ann").put("lastname", "Lee").put("phone_number", "1002"))
        val main = openContactsTab("1004")
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { names(list) == listOf("Ann Lee") }

        // no presence has come (no chat connection): the tab's filter choice goes to its list
        val tab = main.supportFragmentManager.fragments.filterIsInstance<ContactsFragment>().single()
        // ViewModelProvider keyed on the fragment returns the model the fragment already holds, so
        // the filter reaches the same list the tab shows. The key is the localized "online" string
        // resource.
        ViewModelProvider(tab)[ContactListViewModel::class.java].applyFilterKey(main.getString(R.string.online))

        // When the filter leaves no rows, the placeholder view is shown with its own message.
        waitFor { main.findViewById<View>(R.id.emptyPlaceHolder).visibility == View.VISIBLE }
        assertEquals("No contact is online", main.findViewById<TextView>(R.id.placeHolderText).text.toString())
    }
}
