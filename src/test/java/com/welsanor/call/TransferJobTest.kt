/*
 * Tests a blind transfer. 1001 calls 1002, which answers, and the transfer screen is opened from
 * the call screen. A number typed into the transfer dialog is sent as a SIP refer, which ends this
 * side of the call. The call screen then closes because no call is left.
 */
package com.welsanor.call

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import com.welsanor.call.transfer.TransferCallActivity
import com.welsanor.frsipMobile.R
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.StubSipPeer
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Blind transfer: from the call screen the user opens the transfer screen, types the number on
 * its keypad and transfers; the far end is sent there and the app goes back to the dialer.
 */
@RunWith(RobolectricTestRunner::class)
class TransferJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun aCallIsTransferredToATypedNumber() {
        val main = CallHost.mainScreen(stub.server, "1001")
        val (call, screen) = CallHost.answeredCall(main, "1002")

        screen.findViewById<View>(R.id.btnTransfer).performClick()
        val transfer = CallHost.open(TransferCallActivity::class.java)
        // The dial button has no id to look up. The search starts from the window's root view,
        // reached through a known view, collects every view whose content description matches
        // transfer_dial_number, and keeps the first ImageButton among them.
        val dialButton = transfer.findViewById<View>(R.id.flLoading).rootView
            .let { root -> ArrayList<View>().also { root.findViewsWithText(it, transfer.getString(R.string.transfer_dial_number), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) } }
            .first { it is ImageButton }
        dialButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edtTransfer)!!.setText("1003")
        // The positive button starts the transfer to the number typed in the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { call.state == Call.State.Released }
        // The far end is referred to the typed number; for example "sip:1003@host" yields "1003".
        assertEquals("1003", StubSipPeer.referredTo(call)!!.substringAfter("sip:").substringBefore("@"))
        // the last call gone, the call screen makes way for the dialer
        waitFor { screen.isFinishing }
    }
}
