/*
 * Checks the saved-profile list screen under Robolectric. Profiles are written to the shared
 * database before the activity starts. The list is then measured and laid out by hand so that its
 * rows exist, and rows are driven through a long click with the delete menu item, or through a
 * swipe dismissal. After each test the database's held instance is cleared, so the next test
 * starts from a fresh one.
 */
package com.welsanor.frsipmobile.login.profile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.R
import com.welsanor.frsiplibrary.activities.profile.ProfileView
import com.welsanor.frsiplibrary.profile.LoginCredentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ProfileDatabase
import unnamed.ProfileListFragment

@RunWith(RobolectricTestRunner::class)
class ProfilesActivityTest {

    @After
    fun forgetDatabase() {
        // The next test calls getInstance again, so clearing the held instance here keeps saved
        // profiles from carrying over into it.
        ProfileDatabase.setSavedInstance(null)
    }

    @Test
    fun aSelectedSavedProfileIsDeletedFromTheList() {
        val db = ProfileDatabase.Companion.getInstance(RuntimeEnvironment.getApplication())
        // Both profiles use the same server, so the list has two rows that share one server group.
        db.saveProfiles(listOf(LoginCredentials("pbx.example", "1001", "one"), LoginCredentials("pbx.example", "1002", "")))

        val activity = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        // Runs the queued main-thread work so that the fragment has loaded the profiles before the
        // adapter is read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Robolectric does no real layout pass. Measuring and laying out at 480 by 800 makes the
        // RecyclerView bind view holders; otherwise findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        assertEquals(2, list.adapter!!.itemCount)

        // Each row is a ViewGroup whose child 1 is the ProfileView and whose child 0 is the view
        // whose visibility the second test checks.
        val first = (list.findViewHolderForAdapterPosition(0)!!.itemView as android.view.ViewGroup)
            .getChildAt(1) as ProfileView
        assertEquals("1001", first.profile.extension)
        // The long click is what must put the fragment into selection mode, as the next assertion
        // checks.
        assertTrue(first.performLongClick())

        // The cast fails if the fragment is not added under this tag.
        val fragment = activity.supportFragmentManager.findFragmentByTag("FrsipProfileFragment") as ProfileListFragment
        assertTrue(fragment.isSelectionModeActive)
        assertTrue(fragment.onMenuItemSelected(R.id.action_delete))
        // Lets the delete reach the database and the adapter, so that only the selected 1001
        // profile is gone.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("1002"), db.getProfilesSortedByServer().map { it.extension })
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(fragment.presenterOrNull!!.isModified)
    }

    @Test
    fun theRowThatMovesUpFirstForItsServerShowsTheServer() {
        ProfileDatabase.Companion.getInstance(RuntimeEnvironment.getApplication())
            .saveProfiles(listOf(LoginCredentials("pbx.example", "1001", ""), LoginCredentials("pbx.example", "1002", "")))
        val activity = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        val fragment = activity.supportFragmentManager.findFragmentByTag("FrsipProfileFragment") as ProfileListFragment

        // Dismissing position 0 removes 1001, so 1002 moves into first place; the list is laid out
        // again so that position 0 is rebound with the new data.
        fragment.onItemDismiss(0)
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)

        val row = list.findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup
        assertEquals("1002", (row.getChildAt(1) as ProfileView).profile.extension)
        // The row was second before the dismissal; now that it is first for its server, its child
        // 0 must show.
        assertEquals(View.VISIBLE, row.getChildAt(0).visibility)
    }
}
