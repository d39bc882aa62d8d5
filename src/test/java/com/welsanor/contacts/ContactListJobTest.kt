package com.welsanor.contacts

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The contacts tab: signed in, the user opens it and sees the phonebook the server keeps; a text
 * typed in its search narrows the list to the contacts that match.
 */
@RunWith(RobolectricTestRunner::class)
class ContactListJobTest {

    @get:Rule
    val stub = StubServerRule()

    private fun names(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textName).text.toString() }

    @Test
    fun thePhonebookIsListedAndSearched() {
        stub.server.addUser("1001", "secret")
        stub.server.contacts().addContact(JSONObject().put("firstname", "Ann").put("lastname", "Lee").put("phone_number", "1002"))
        stub.server.contacts().addContact(JSONObject().put("firstname", "Bob").put("lastname", "Stone").put("phone_number", "1003"))
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.menu_contacts_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { names(list) == listOf("Ann Lee", "Bob Stone") }
        main.findViewById<EditText>(R.id.searchText).setText("sto")
        waitFor { names(list) == listOf("Bob Stone") }
        main.findViewById<EditText>(R.id.searchText).setText("")
        waitFor { names(list) == listOf("Ann Lee", "Bob Stone") }
    }
}
