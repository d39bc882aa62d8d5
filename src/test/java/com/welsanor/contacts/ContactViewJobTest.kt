/*
 * Takes a contact from the contacts tab into ContactViewActivity and uses three of its actions.
 * The message button opens the chat screen for the contact's IM user, the number row places a call
 * through the call core, and the favourite menu item sends the favourites list to the server.
 * Activities are not really started. started() takes the recorded start intents from the
 * application's shadow, and each screen is built by hand from the matching intent.
 */
package com.welsanor.contacts

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.call.LinphoneManager
import com.welsanor.contacts.refactor.view.ContactViewActivity
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.messaging.v2.message.list.MessageListActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The contact view: signed in, the user opens a contact from the contacts tab, calls it, opens a
 * chat with its IM user and makes it a favourite, which the server keeps.
 */
@RunWith(RobolectricTestRunner::class)
class ContactViewJobTest {

    @get:Rule
    val stub = StubServerRule()

    /**
     * Drains the recorded intents in order until one names the class given by name, and throws
     * once none are left. The intents it skips are consumed, so a later call cannot find them.
     */
    private fun started(name: String): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: throw AssertionError("$name not started")
            if (intent.component?.className == name) return intent
        }
    }

    @Test
    fun aContactIsCalledChattedWithAndMadeAFavourite() {
        stub.server.addUser("1001", "secret")
        val id = stub.server.contacts().addContact(JSONObject().put("firstname", "Bo").put("lastname", "Berg")
            .put("mobile_number", "1002").put("imuser", "bo"))
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.menu_contacts_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The server holds one contact, so the list is expected to show one row.
        waitFor { list.childCount == 1 }
        list.getChildAt(0).findViewById<View>(R.id.layoutParent).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val view = Robolectric.buildActivity(ContactViewActivity::class.java,
            started(ContactViewActivity::class.java.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        view.findViewById<View>(R.id.buttonMessage).performClick()
        val chat = started(MessageListActivity::class.java.name)
        // The chat is addressed by the contact's IM user "bo" in the "other_id" extra, not by its
        // name or number.
        assertEquals("bo", chat.getStringExtra("other_id"))

        view.findViewById<View>(R.id.layoutMessageNumber).performClick()
        AppHost.runStartedServices()
        val core = LinphoneManager.getCore()
        waitFor { core.calls.isNotEmpty() }
        // The call goes to 1002, the mobile number that is the contact's only number.
        assertEquals("1002", core.calls[0].remoteAddress.username)

        shadowOf(view).clickMenuItem(R.id.menuFavorite)
        waitFor { stub.server.lastRequest("put/frsipswitchboard/frsipswitchboard/favoritebuddies") != null }
        val favourites = stub.server.lastRequest("put/frsipswitchboard/frsipswitchboard/favoritebuddies").param("favoriteData")
        // favoriteData is a JSON array. Its first entry's bookid must equal the id that addContact
        // returned on the server.
        assertEquals(id, org.json.JSONArray(favourites).getJSONObject(0).getString("bookid"))
    }
}
