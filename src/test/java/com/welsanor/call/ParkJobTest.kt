/*
 * Tests call parking with parking turned on in the user's server settings, using spots 701 to 709.
 * Parking an answered call sends it to spot 701 by SIP refer and shows a dialog naming the spot.
 * The dialog's notify entry opens a contact picker. The first test lets that picker's result reach
 * the main screen and the server, which then sends the colleague a pick-up message. The second
 * checks which number comes back when the picked contact has two.
 */
package com.welsanor.call

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.call.parking.notify.NotifyActivity
import com.welsanor.frsipMobile.R
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.StubSipPeer
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.IntentExtras

/**
 * Call parking, on where the server states it: the user parks a call from the call screen; it
 * goes to the first spot of the server's range, the main screen offers to tell someone, and the
 * colleague picked from the directory gets the message where to pick the call up.
 */
@RunWith(RobolectricTestRunner::class)
class ParkJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aParkedCallIsAnnouncedToAColleague() {
        // The parking switch and spot range are set on the user before sign-in; mainScreen then
        // keeps this user because it only adds missing ones.
        stub.server.addUser("1001", "secret").settings
            .put("callParking", true).put("parkingSpotStart", 701).put("parkingSpotEnd", 709)
        // 1002 must exist on the server so a notification can be stored for them.
        stub.server.addUser("1002", "secret")
        stub.server.contacts().addContact(JSONObject().put("bookid", "1002").put("firstname", "Bob")
            .put("lastname", "Stone").put("phone_number", "1002"))
        val main = CallHost.mainScreen(stub.server, "1001")
        val (call, screen) = CallHost.answeredCall(main, "1003")

        val park = screen.findViewById<View>(R.id.btnPark)
        assertEquals(View.VISIBLE, park.visibility)
        park.performClick()
        // Parking hands the call off, so on this side it ends as Released.
        waitFor { call.state == Call.State.Released }
        // The refer target's user part is the first spot of the range; for example "sip:701@host"
        // yields "701".
        assertEquals("701", StubSipPeer.referredTo(call)!!.substringAfter("sip:").substringBefore("@"))

        // The spot dialog is expected to be the latest one shown, on the main screen.
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("701", dialog.findViewById<TextView>(R.id.tvParkingSpot).text.toString())
        dialog.findViewById<View>(R.id.llNotify).performClick()
        val notify = CallHost.open(NotifyActivity::class.java)
        val contacts = notify.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the only contact is listed and bound before tapping it.
        waitFor { contacts.adapter?.itemCount == 1 && contacts.findViewHolderForAdapterPosition(0) != null }
        contacts.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layoutParent).performClick()
        CallHost.idle()
        val picked = shadowOf(notify)
        // The test passes the picker's result code and intent to the main screen by hand, as if
        // the picker had returned to it.
        shadowOf(main).receiveResult(notify.intent, picked.resultCode, picked.resultIntent)

        waitFor { stub.server.account().notifications("1002").isNotEmpty() }
        // The server holds exactly one message for 1002, naming spot 701.
        assertEquals(listOf("Please pick up the call parked at 701"), stub.server.account().notifications("1002"))
    }

    @Test
    fun theNumberTappedForAColleagueWithSeveralIsHandedBack() {
        stub.server.addUser("1001", "secret").settings
            .put("callParking", true).put("parkingSpotStart", 701).put("parkingSpotEnd", 709)
        // This contact has a mobile and an office number, so picking them asks which one to use.
        stub.server.contacts().addContact(JSONObject().put("bookid", "1002").put("firstname", "Bob")
            .put("lastname", "Stone").put("mobile_number", "5550100").put("phone_number", "1002"))
        val main = CallHost.mainScreen(stub.server, "1001")
        val (call, screen) = CallHost.answeredCall(main, "1003")
        screen.findViewById<View>(R.id.btnPark).performClick()
        waitFor { call.state == Call.State.Released }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llNotify).performClick()

        val notify = CallHost.open(NotifyActivity::class.java)
        val contacts = notify.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { contacts.adapter?.itemCount == 1 && contacts.findViewHolderForAdapterPosition(0) != null }
        contacts.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layoutParent).performClick()
        CallHost.idle()
        // "Select number" lists the mobile, then the office number; the user takes the office one
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        CallHost.idle()

        // The office number comes back in the picker's result under the number key.
        assertEquals("1002", shadowOf(notify).resultIntent.getStringExtra(IntentExtras.getNumberKey()))
    }
}
