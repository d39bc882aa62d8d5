/*
 * Checks that the contact search screen lists the contacts stored in the database, filters them as
 * the user types and returns the tapped contact to its caller. Searches run on a background thread
 * and post their results to the main looper, so every step is followed by settle before the list
 * is checked. The helper installed in @Before is what the activity reads, and @After removes it.
 */
package com.welsanor.virtualmeeting.ui.attendeesearch

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.contacts.BaseContact
import com.welsanor.virtualmeeting.data.contacts.frsipcontact.ContactsDatabaseHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VirtualMeetingContactSearchActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun contacts() {
        // Installing this helper as the shared instance makes the activity read this test's rows.
        val helper = ContactsDatabaseHelper(app)
        ContactsDatabaseHelper.setInstance(helper)
        // Ann has only a phone number and Bob has only a mobile number.
        val insert = "insert into contacts(id, FirstName, LastName, PhoneNumber, MobileNumber, Email) values (?, ?, ?, ?, ?, ?)"
        helper.writableDatabase.execSQL(insert, arrayOf("1", "Ann", "Lee", "201", null, "ann@example.com"))
        helper.writableDatabase.execSQL(insert, arrayOf("2", "Bob", "Marsh", null, "0612", "bob@example.com"))
    }

    @After
    fun forgetDatabase() {
        // Closing and clearing the instance keeps the next test from reusing this database.
        ContactsDatabaseHelper.getInstance()?.close()
        ContactsDatabaseHelper.setInstance(null)
    }

    /** Lets the search run on its background thread and its result reach the main thread. */
    private fun settle(list: RecyclerView, expected: Int) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (list.adapter?.itemCount == expected) return
            Thread.sleep(20)
        }
    }

    @Test
    fun theUserFindsAContactByNameAndItComesBackToTheCaller() {
        val controller = Robolectric.buildActivity(VirtualMeetingContactSearchActivity::class.java)
        // The theme is set on the instance before setup, so it is in effect when the activity
        // creates its views.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        settle(list, 2)
        assertEquals(2, list.adapter!!.itemCount)

        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // submit is false: the list filters while the query changes, without a submit. The query
        // "mars" matches Bob Marsh.
        search.setQuery("mars", false)
        settle(list, 1)
        assertEquals(1, list.adapter!!.itemCount)

        // Until the RecyclerView is measured and laid out it has no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val contact = shadowOf(activity).resultIntent.getParcelableExtra<BaseContact>("bundle_contact_parcelable")!!
        assertEquals("Bob Marsh", contact.fullName)
        // Bob has no phone number, so the returned contact carries his mobile number 0612 as its
        // phoneNumber.
        assertEquals("0612", contact.phoneNumber)
    }
}
