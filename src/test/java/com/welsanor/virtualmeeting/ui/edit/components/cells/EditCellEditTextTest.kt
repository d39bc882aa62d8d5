/*
 * Checks that filling an EditCellEditText from a meeting shows the value without counting as an
 * edit, while text typed afterwards updates outValue, sets modified and notifies the listener with
 * the cell's content type.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells

import android.view.ContextThemeWrapper
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.ui.ContentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EditCellEditTextTest {

    @Test
    fun loadingAMeetingFillsTheCellQuietlyAndOnlyTheUsersTypingCountsAsAChange() {
        // The cell is given an AppCompat theme to build its views with.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light)
        val cell = EditCellEditText(context)
        // The LOCATION content type makes the cell read and report the meeting's location and
        // ignore its title.
        cell.setContentType(ContentType.LOCATION)
        val changes = ArrayList<Pair<ContentType, Any?>>()
        // Every change is recorded as the content type together with the new value.
        cell.setOnModifiedListener { type, _, value -> changes.add(type to value); kotlin.Unit }

        cell.setIn(VirtualMeeting(title = "Weekly", location = "Room 4"), true)

        assertEquals("Room 4", cell.outValue)
        assertEquals("Room 4", cell.editText.text.toString())
        assertFalse(cell.modified)
        assertTrue(changes.isEmpty())

        // Setting text after loading counts as the user typing, so it sets modified and sends a
        // single change.
        cell.editText.setText("Room 5")

        assertEquals("Room 5", cell.outValue)
        assertTrue(cell.modified)
        assertEquals(listOf(ContentType.LOCATION to "Room 5"), changes)
    }
}
