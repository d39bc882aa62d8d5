/*
 * Tests the speed dial screen opened from the dialer. The server has two global speed dials, one
 * of them inside the parking range 701 to 709, so the screen is expected to show one in each list.
 * The test first adds a contact picked from the directory and then one made on the create screen.
 * Each must reach the server as a PUT of the personal speed dials and show up in the list. Results
 * between screens are passed back by hand, and the screen's pause and resume are driven around the
 * create screen.
 */
package com.welsanor.call

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import com.welsanor.call.parking.CreateSpeedDialActivity
import com.welsanor.call.parking.SpeedDialActivity
import com.welsanor.contacts.picker.ContactPickerActivity
import com.welsanor.frsipMobile.R
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Speed dials: from the dialer the user opens the speed dial screen, which shows the global
 * speed dial and, apart, the parking spot among them; a contact picked from the directory, and
 * then one made on the create screen, become personal speed dials on the server and in the list.
 */
@RunWith(RobolectricTestRunner::class)
class SpeedDialJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aPickedContactBecomesASpeedDial() {
        // Parking is turned on with spots 701 to 709, so "701" below belongs to the parking list.
        stub.server.addUser("1001", "secret").settings
            .put("callParking", true).put("parkingSpotStart", 701).put("parkingSpotEnd", 709)
        stub.server.account().addGlobalSpeedDial(JSONObject().put("name", "Reception").put("number", "100"))
        // The global dial with number 701 falls inside the parking range and is shown apart from
        // the other one.
        stub.server.account().addGlobalSpeedDial(JSONObject().put("name", "Park one").put("number", "701"))
        stub.server.contacts().addContact(JSONObject().put("firstname", "Bob").put("lastname", "Stone")
            .put("phone_number", "1002"))
        val main = CallHost.mainScreen(stub.server, "1001")

        main.findViewById<View>(R.id.flSpeedDial).performClick()
        // The controller is kept so the screen can be paused and resumed around the create screen
        // later on.
        val screenController = CallHost.openController(SpeedDialActivity::class.java)
        val screen = screenController.get()
        val speedDials = screen.findViewById<RecyclerView>(R.id.speed_dial_list)
        val parkings = screen.findViewById<RecyclerView>(R.id.call_parking_list)
        // Each list must show one global entry: 100 in the speed dial list and 701 in the parking
        // list.
        waitFor { speedDials.adapter?.itemCount == 1 && parkings.adapter?.itemCount == 1 }

        // The add dialog lists choices; item 1 opens the contact picker, and item 0 opens the
        // create screen further down.
        screen.findViewById<View>(R.id.add).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val picker = CallHost.open(ContactPickerActivity::class.java)
        val contacts = picker.findViewById<ViewPager>(R.id.vpTransfer).findViewById<RecyclerView>(R.id.pickerList)
        waitFor { contacts.adapter?.itemCount == 1 && contacts.findViewHolderForAdapterPosition(0) != null }
        // Picking the contact brings up a confirmation dialog; its positive button completes the
        // pick.
        contacts.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        CallHost.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        CallHost.idle()
        val picked = shadowOf(picker)
        // The picker's result is handed to the speed dial screen by hand.
        shadowOf(screen).receiveResult(picker.intent, picked.resultCode, picked.resultIntent)

        // Waits both for the server to get the PUT and for the list to grow from the one global
        // entry to two.
        waitFor { stub.server.lastRequest("put/speeddial/personal") != null && speedDials.adapter?.itemCount == 2 }
        // The PUT carries only the personal dials, so it holds just 1002 and not the global ones.
        assertEquals(listOf("1002"), savedNumbers())

        // a contact made on the create screen becomes one too
        screen.findViewById<View>(R.id.add).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The screen is paused while the create screen is on top, and resumed only after its
        // result is delivered, in the order a device uses.
        screenController.pause()
        val create = CallHost.open(CreateSpeedDialActivity::class.java)
        create.findViewById<TextInputLayout>(R.id.til_first_name).editText!!.setText("Carol")
        create.findViewById<TextInputLayout>(R.id.til_phone).editText!!.setText("1004")
        create.findViewById<View>(R.id.tv_done).performClick()
        // The done button saves and closes the create screen, so the test waits for it to finish
        // before reading its result.
        waitFor { create.isFinishing }
        shadowOf(screen).receiveResult(create.intent, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        screenController.resume()
        // One global entry plus two personal ones make three rows.
        waitFor { speedDials.adapter?.itemCount == 3 }
        // Each PUT sends the whole personal list, so the last one holds both numbers in the order
        // they were added.
        assertEquals(listOf("1002", "1004"), savedNumbers())
    }

    /**
     * Reads the data parameter of the latest personal speed dial PUT as a JSON array and returns
     * the number field of each object in order.
     */
    private fun savedNumbers(): List<String> {
        val saved = JSONArray(stub.server.lastRequest("put/speeddial/personal").param("data"))
        return (0 until saved.length()).map { saved.getJSONObject(it).getString("number") }
    }
}
