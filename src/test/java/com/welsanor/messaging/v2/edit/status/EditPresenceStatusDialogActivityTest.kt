/*
 * Starts the presence status dialog with a state in its intent, types a status text and confirms
 * it. The test then checks that the state and text are stored in app settings and published as the
 * signed-in user's own entry in PresenceHelper's presence map. The main looper is idled between
 * the click and the checks so the confirm handling has run.
 */
package com.welsanor.messaging.v2.edit.status

import android.app.Application
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.frsiplibrary.presence.State
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import unnamed.AppSettings

@RunWith(RobolectricTestRunner::class)
class EditPresenceStatusDialogActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun writtenStatusIsKeptAndShownAsTheUsersOwnPresence() {
        AppSettings.setLastLoginServerVersion(app, "5.3")
        val intent = Intent(app, EditPresenceStatusDialogActivity::class.java).putExtra("state", State.MEETING.state)
        val activity = Robolectric.buildActivity(EditPresenceStatusDialogActivity::class.java, intent).setup().get()

        activity.findViewById<EditText>(R.id.et_status).setText("In the weekly review")
        activity.findViewById<Button>(R.id.dialog_btn_sure).performClick()
        // Idling runs any work posted by the click before the settings and the presence map are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertEquals(State.MEETING.state, AppSettings.getPresenceState(app))
        assertEquals("In the weekly review", AppSettings.getPresenceStatus(app))
        // The user's own entry is looked up under the profile username; each !! fails the test if
        // the map or the entry is missing.
        val own = PresenceHelper.getInstance(app).presenceMap.value!![Profile.getUsername(app)]!!
        assertEquals(State.MEETING.state, own.getInt("state"))
        assertEquals("In the weekly review", own.getString("status"))
    }
}
