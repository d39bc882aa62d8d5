/*
 * Shows the number-switch sheet for a room with one extra number and turns the screen, so the
 * system rebuilds the activity and the sheet. It then picks a number in the rebuilt sheet and
 * reads the fragment result. The test checks that the room's numbers and the position given to the
 * constructor survive the fragment manager making the sheet again.
 */
package com.welsanor.messaging.v2.numberswitch

import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.Room

@RunWith(RobolectricTestRunner::class)
class NumberSwitchBottomSheetDialogTest {

    @Test
    fun aSheetTheSystemMakesAgainKeepsItsNumbersAndPosition() {
        val room = Room("1002@localhost", "Bob").apply { numbers["Mobile"] = "0612345678" }
        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // Position 3 is given only here, to the first instance; the rebuilt sheet must still
        // report it.
        NumberSwitchBottomSheetDialog(room, 3).show(screen.get().supportFragmentManager, "sheet")
        shadowOf(Looper.getMainLooper()).idle()

        screen.recreate() // the screen is turned
        shadowOf(Looper.getMainLooper()).idle()
        // After recreate, the manager and the result listener must come from the new activity,
        // because the earlier one is destroyed.
        val manager = screen.get().supportFragmentManager
        var result: Bundle? = null
        manager.setFragmentResultListener(NumberSwitchBottomSheetDialog.RESULT, screen.get()) { _, chosen -> result = chosen }
        val numbers = (manager.findFragmentByTag("sheet") as NumberSwitchBottomSheetDialog).requireView()
            .findViewById<RecyclerView>(R.id.rvNumbers)
        // Laying out the list binds its rows; without this the view holder lookup below returns
        // null.
        numbers.measure(0, 0); numbers.layout(0, 0, 1000, 1000)
        numbers.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // the number after the IM id
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("0612345678", result!!.getString(NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_KEY))
        // A result of 3 shows that the constructor's position outlived the rebuild.
        assertEquals(3, result!!.getInt(NumberSwitchBottomSheetDialog.POSITION_KEY))
    }
}
