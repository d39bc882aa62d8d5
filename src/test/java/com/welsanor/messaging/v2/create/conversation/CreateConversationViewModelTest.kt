/*
 * Drives the create-conversation view model with a TYPE extra of 1 against a fresh in-memory
 * message database, picking contacts one by one. After each pick it reads the error text and the
 * selected contacts that the view model keeps.
 */
package com.welsanor.messaging.v2.create.conversation

import android.os.Bundle
import android.os.Looper
import androidx.room.Room as RoomDb
import com.welsanor.messaging.R
import com.welsanor.messaging.application.TestMessagingApplication
import com.welsanor.messaging.v2.data.source.local.MessageDatabase
import com.welsanor.messaging.v2.data.source.local.MessageLocalDataSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.Room

@RunWith(RobolectricTestRunner::class)
@Config(application = TestMessagingApplication::class)
class CreateConversationViewModelTest {

    private val app = RuntimeEnvironment.getApplication() as TestMessagingApplication

    /**
     * Builds a recipient whose two constructor arguments are both the bare number, flagged as a
     * raw number rather than a stored contact.
     */
    private fun textRecipient(number: String) = Room(number, number).apply { setRawNumber(true) }

    @Test
    fun textGroupTakesUsNumbersOnlyAndAtMostTenMembers() {
        val database = RoomDb.inMemoryDatabaseBuilder(app, MessageDatabase::class.java).build()
        // The test expects a type of 1 to bring both the US-number rule and the ten-member cap
        // checked below.
        val args = Bundle().apply { putInt("CreateConversationActivity.TYPE", 1) }
        val viewModel = CreateConversationViewModel(MessageLocalDataSource(app, database), app, args)
        fun pick(room: Room) {
            viewModel.onContactSelected(room)
            // Idling the main looper lets the LiveData updates posted by the selection land before
            // the next pick or assertion reads them.
            shadowOf(Looper.getMainLooper()).idle()
        }

        pick(textRecipient("6502530000"))
        // A number outside the US format is refused with the US-number error, so the selection
        // stays at the first pick alone.
        pick(textRecipient("442079460958"))
        assertEquals(app.getString(R.string.error_gp_sms_us_number), viewModel.errorMessageLive.value)
        assertEquals(1, viewModel.selectedContacts.value!!.size)

        (1..9).forEach { pick(textRecipient("65025300%02d".format(it))) }
        // The format yields 6502530001 to 6502530009, nine more picks that fill the group to ten.
        assertEquals(10, viewModel.selectedContacts.value!!.size)
        // An eleventh pick gets the member-limit error formatted with 10, and the selection is
        // left at ten.
        pick(textRecipient("6502530010"))
        assertEquals(app.getString(R.string.max_member_limit_error, 10), viewModel.errorMessageLive.value)
        assertEquals(10, viewModel.selectedContacts.value!!.size)
        database.close()
    }
}
