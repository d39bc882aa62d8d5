/*
 * Drives the call history tab from end to end against a stub server and a stub SIP peer. Two
 * incoming calls are ended by the caller before anyone answers, and the history tab must then show
 * two rows. The test opens one row's details, calls back, and checks that the outgoing call goes
 * to the same number before the peer declines it. That call adds a third entry; one entry is
 * deleted with a long press and the rest are cleared, both after confirming in a dialog.
 */
package com.welsanor.history

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.call.LinphoneManager
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.StubSipPeer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Call history: two callers give up before the user answers; the history tab lists both as
 * missed, the user calls one back from its details, deletes one entry and clears the rest.
 */
@RunWith(RobolectricTestRunner::class)
class CallHistoryJobTest {

    @get:Rule
    val stub = StubServerRule()

    /**
     * Runs the tasks queued on the main looper, which the app's UI and call callbacks are posted
     * to.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The peer rings and then hangs up before the call is answered, which leaves a missed call;
     * idling after each step lets the app handle the state change first.
     */
    private fun missedCallFrom(number: String) {
        val call = StubSipPeer.incomingCall(LinphoneManager.getCore(), "sip:$number@localhost")
        idle()
        StubSipPeer.hangUp(call)
        idle()
    }

    /**
     * Lays the list out at a phone-sized 1080x1920 and returns its child views, so only rows that
     * fit in that area are returned.
     */
    private fun RecyclerView.rows(): List<View> {
        measure(0, 0)
        layout(0, 0, 1080, 1920)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Presses the positive button of the most recent dialog, then idles so the action it started
     * can run.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun missedCallsAreListedCalledBackDeletedAndCleared() {
        // The permissions are granted up front, so no permission prompt can block the calls or the
        // history screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        stub.server.addUser("1001", "secret")
        AppHost.signIn(stub.server, "1001", "secret")
        // Runs the services that sign-in started; the SIP core is used right after this, in
        // missedCallFrom.
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        missedCallFrom("1002")
        missedCallFrom("1003")

        main.findViewById<View>(R.id.menu_history_layout).performClick()
        idle()
        val list = main.findViewById<RecyclerView>(R.id.rvHistory)
        // The history loads asynchronously, so the test waits until both missed calls appear as
        // rows.
        waitFor { list.rows().size == 2 }

        list.rows()[0].performClick()
        idle()
        // The row order is not asserted, so the details may show either caller; only membership is
        // checked.
        val number = main.findViewById<TextView>(R.id.tvCallDetailNumber).text.toString()
        assertTrue(number in setOf("1002", "1003"))
        main.findViewById<View>(R.id.btnCallBack).performClick()
        idle()
        AppHost.runStartedServices()
        val core = LinphoneManager.getCore()
        waitFor { core.calls.any { it.dir == Call.Dir.Outgoing } }
        // The one outgoing call must go to the number the details showed.
        assertEquals(number, core.calls.single { it.dir == Call.Dir.Outgoing }.remoteAddress.username)
        // The peer declines the call, so at this point the core holds only that single call.
        StubSipPeer.decline(core.calls.single())
        idle()

        main.findViewById<View>(R.id.menu_history_layout).performClick()
        idle()
        val history = main.findViewById<RecyclerView>(R.id.rvHistory)
        // Two missed calls plus the call-back make three entries.
        waitFor { history.adapter!!.itemCount == 3 }
        // A long press on the top row asks for confirmation, and confirming deletes that one
        // entry.
        history.rows()[0].performLongClick()
        idle()
        confirm()
        waitFor { history.adapter!!.itemCount == 2 }

        main.findViewById<View>(R.id.tvClearHistory).performClick()
        idle()
        confirm()
        // After clearing, the empty-history view must be shown in place of the list.
        waitFor { history.adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tvNoHistory).visibility)
    }
}
