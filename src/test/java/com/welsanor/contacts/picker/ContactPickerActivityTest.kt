/*
 * Tests ContactPickerActivity with two contacts already in the local ContactsDatabase and no
 * reachable server. setUp stores the profile's username and domain, opens the database for that
 * profile's key and inserts the contacts. launch applies an AppCompat theme before setup, and
 * waitFor polls while idling the main looper. The first test picks a contact with two numbers and
 * expects a choice dialog and a result intent carrying the chosen number. The second checks that
 * the contacts permission adds a tab.
 */
package com.welsanor.contacts.picker

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.welsanor.contacts.R
import com.welsanor.contacts.TestContactsApplication
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase
import com.welsanor.frsiplibrary.profile.Profile
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import unnamed.Contact
import unnamed.RequestManager
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = TestContactsApplication::class)
class ContactPickerActivityTest {
    private lateinit var app: TestContactsApplication

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as TestContactsApplication
        // The username carries System.nanoTime, so each test runs under a profile name not used
        // before.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("com.welsanor.frsiplibrary.profile.Profile.USERNAME", "picker-${System.nanoTime()}")
            .putString("com.welsanor.frsiplibrary.profile.Profile.DOMAIN", "pbx.example")
            .commit()
        // no server: nothing listens on this port (the stored contacts are enough)
        RequestManager.setHttpsAddress(app, "http://localhost:" + ServerSocket(0).use { it.localPort })
        val dao = ContactsDatabase.getInstance(app, Profile.getProfileKey(app)).contactDao()
        // Ann has a mobile and a phone number while Bob has only a phone number, so only a click
        // on Ann's row leads to the choice dialog.
        listOf(Contact(contactId = "1", firstName = "Ann", lastName = "Lee", mobileNumber = "5551001", phoneNumber = "1001"),
            Contact(contactId = "2", firstName = "Bob", lastName = "Ng", phoneNumber = "1002"))
            .forEach { it.prepare(app); dao.insert(it) }
    }

    private fun launch(): ActivityController<ContactPickerActivity> {
        val controller = Robolectric.buildActivity(ContactPickerActivity::class.java)
        // The theme is set before setup, because setup runs onCreate, and AppCompat views need an
        // AppCompat theme when they are inflated.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return controller.setup()
    }

    /**
     * Tries up to 300 times, idling the main looper and then sleeping 10 ms between tries. That
     * allows about three seconds of sleep before it fails.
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
    fun pickingAContactWithTwoNumbersAsksForOneAndReturnsIt() {
        val activity = launch().get()
        // without the contacts permission only the frSIP directory is offered
        assertEquals(1, activity.findViewById<TabLayout>(R.id.tlTransferType).tabCount)

        val list = activity.findViewById<ViewPager>(R.id.vpTransfer).findViewById<RecyclerView>(R.id.pickerList)
        // Waits for both items and also for a view holder at position 0, since the click needs a
        // row that is laid out.
        waitFor { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, dialog.listView.adapter.count)
        // The mobile number is listed first with the label "(Mobile)", so index 1 is the phone
        // number 1001.
        assertEquals("5551001 (Mobile)", dialog.listView.adapter.getItem(0).toString())
        // Index 1 selects 1001, and the positive button confirms it.
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val result = shadowOf(activity)
        assertEquals(ContactPickerActivity.RESULT_CODE, result.resultCode)
        assertEquals("Ann Lee", result.resultIntent.getStringExtra(ContactPickerActivity.EXTRA_CONTACT_NAME))
        assertEquals("1001", result.resultIntent.getStringExtra(ContactPickerActivity.EXTRA_CONTACT_NUMBER))
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun withTheContactsPermissionThePhoneBookIsOfferedToo() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity: Activity = launch().get()
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = activity.findViewById<TabLayout>(R.id.tlTransferType)
        // The second tab is the device phone book, labelled "Phone contacts".
        assertEquals(2, tabs.tabCount)
        assertEquals("Phone contacts", tabs.getTabAt(1)!!.text)
    }
}
