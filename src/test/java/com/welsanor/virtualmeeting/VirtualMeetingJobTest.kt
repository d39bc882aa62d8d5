package com.welsanor.virtualmeeting

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import com.welsanor.virtualmeeting.ui.VirtualMeetingActivity
import com.welsanor.virtualmeeting.ui.edit.VMEditActivity
import com.welsanor.virtualmeeting.ui.edit.components.cells.EditCellCallTo
import com.welsanor.virtualmeeting.ui.edit.components.cells.EditCellEditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Scheduled meetings: signed in, the user opens them from the dialer, makes a new one at the own
 * extension with an attendee chosen from the contacts, renames it and deletes it; the list and the
 * server follow each step.
 */
@RunWith(RobolectricTestRunner::class)
class VirtualMeetingJobTest {

    /**
     * Each test gets a fresh stub server and a cleared RequestManager.
     */
    @get:Rule
    val stub = StubServerRule()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * TextView is checked before ViewGroup, and EditText and Button are TextViews, so field
     * contents and button labels are collected as well. Views that are neither add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun <T : Activity> open(from: Activity, type: Class<T>): Pair<T, Intent> {
        // Takes the next intent from the opener's queue of started activities; each call consumes
        // one intent.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        // setup runs the activity through create, start and resume with the exact intent the
        // opener sent. The intent is returned so back() can deliver the result to the opener.
        return Robolectric.buildActivity(type, intent).setup().get() to intent
    }

    /** Ends the screen the way the user's last tap did and hands its result to the opener. */
    private fun back(screen: Activity, opener: Activity, intent: Intent) {
        // The screen may finish only after the server has answered, so the test waits instead of
        // checking once.
        waitFor { screen.isFinishing }
        // Delivers the finished screen's result code and data to the opener, just as the system
        // would call onActivityResult.
        shadowOf(opener).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    @Test
    fun aMeetingIsMadeRenamedAndDeleted() {
        // The user signed in below and the contact chosen as attendee both exist only on the stub
        // server.
        stub.server.addUser("1001", "secret")
        stub.server.contacts().addContact(JSONObject().put("firstname", "Bo").put("lastname", "Berg")
            .put("phone_number", "1002").put("email", "bo@example.com"))
        AppHost.signIn(stub.server, "1001", "secret")
        // Lets the services started during sign-in run before the dialer opens.
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<View>(R.id.flVirtualMeeting).performClick()
        val (meetings, _) = open(main, VirtualMeetingActivity::class.java)

        // a new meeting starts at the user's own extension
        meetings.findViewById<View>(R.id.vm_add).performClick()
        var (edit, editIntent) = open(meetings, VMEditActivity::class.java)
        // The new meeting defaults its call target to the signed-in extension 1001, and that
        // default may arrive only after a server round trip.
        waitFor { edit.findViewById<EditCellCallTo>(R.id.cellCallTo).callToEditor.currentCallTo?.value() == "1001" }
        // No toast means that loading the defaults did not report an error.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        edit.findViewById<EditCellEditText>(R.id.cellTitle).editText.setText("Weekly")

        // the attendee is chosen from the contacts
        edit.findViewById<View>(R.id.fabAddAttendee).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.flContacts).performClick()
        // The contacts button opens MainActivity for a result, and that activity acts as the
        // contact picker.
        val pickIntent = shadowOf(edit).nextStartedActivityForResult.intent
        val pick = Robolectric.buildActivity(MainActivity::class.java, pickIntent).setup().get()
        val list = pick.findViewById<RecyclerView>(R.id.recyclerView)
        // The only contact on the server is Bo Berg, so the list is ready once it holds one row.
        waitFor { list.childCount == 1 }
        list.getChildAt(0).findViewById<View>(R.id.layoutParent).performClick()
        back(pick, edit, pickIntent)
        // The picked contact's email fills the attendee dialog.
        assertEquals("bo@example.com", dialog.findViewById<EditText>(R.id.attendeeEmail).text.toString())
        // button1 is the dialog's positive button, which adds the attendee.
        dialog.findViewById<Button>(android.R.id.button1).performClick()
        idle()

        shadowOf(edit).clickMenuItem(R.id.action_done)
        back(edit, meetings, editIntent)
        waitFor { "Weekly" in texts(meetings.findViewById(R.id.vm_list)) }
        // The create request carries the call type "Extension" for a meeting at the user's own
        // extension. Its attendee name joins the contact's first and last names.
        val created = stub.server.lastRequest("post/virtualmeeting")
        assertEquals("Extension", created.param("call_type"))
        assertEquals("Bo Berg", JSONArray(created.param("attendees")).getJSONObject(0).getString("attendee_name"))

        // renamed
        (meetings.findViewById<ViewGroup>(R.id.vm_list).getChildAt(0)).performClick()
        // The same edit screen class is opened again, so the var pair is overwritten in place.
        open(meetings, VMEditActivity::class.java).let { edit = it.first; editIntent = it.second }
        waitFor { edit.findViewById<EditCellEditText>(R.id.cellTitle).editText.text.toString() == "Weekly" }
        // An existing meeting opens read-only, so the edit action must be chosen before the title
        // can be changed.
        shadowOf(edit).clickMenuItem(R.id.action_edit)
        edit.findViewById<EditCellEditText>(R.id.cellTitle).editText.setText("Monthly")
        shadowOf(edit).clickMenuItem(R.id.action_done)
        back(edit, meetings, editIntent)
        waitFor { texts(meetings.findViewById(R.id.vm_list)).contains("Monthly") }

        // deleted
        (meetings.findViewById<ViewGroup>(R.id.vm_list).getChildAt(0)).performClick()
        open(meetings, VMEditActivity::class.java).let { edit = it.first; editIntent = it.second }
        waitFor { edit.findViewById<EditCellEditText>(R.id.cellTitle).editText.text.toString() == "Monthly" }
        shadowOf(edit).clickMenuItem(R.id.action_delete)
        idle()
        // Deleting asks for confirmation first, and the positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        back(edit, meetings, editIntent)
        waitFor { !texts(meetings.findViewById(R.id.vm_list)).contains("Monthly") }
    }
}
