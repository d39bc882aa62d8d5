/*
 * Sets the signed-in user and the local domain, then stores two private groups through
 * MessageRepository. The user is admin of one group and Bob is admin of the other. Each page is
 * built from an intent carrying the group id and an empty server name. The test checks the name
 * field, the member count, which member comes first and whether the rename control shows. It also
 * checks that the notification switch flips one group's setting and leaves the other's alone.
 */
package com.welsanor.frsipmobile.messaging.group

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.Participant
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.User
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.db.GroupType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The group details page shows a stored group: its name, its members with the signed-in user
 * first, the rename control only to an admin of a private group, and its notification switch.
 */
@RunWith(RobolectricTestRunner::class)
class GroupConversationDetailsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * runBlocking waits for the repository's suspend calls, so the group is stored before any page
     * opens.
     */
    private fun storeGroup(repository: MessageRepository, id: String, name: String, selfIsAdmin: Boolean) = runBlocking {
        val bob = repository.insertUser(User("bob", ""))!!
        val self = repository.insertUser(User("me", ""))!!
        val group = repository.insertGroup(Group(id, "", name, GroupType.PRIVATE.ordinal))
        // Exactly one of the two members is admin: self when selfIsAdmin is true, Bob otherwise.
        repository.insertParticipants(listOf(
            Participant(bob.uid, group.uid, !selfIsAdmin),
            Participant(self.uid, group.uid, selfIsAdmin)))
    }

    /**
     * The server name is empty, the same empty name used below to read the notification setting.
     */
    private fun open(id: String) = Robolectric.buildActivity(GroupConversationDetailsActivity::class.java,
        Intent(app, GroupConversationDetailsActivity::class.java)
            .putExtra("roomDetailsFor", id)
            .putExtra("serverName", "")).setup().get()

    @Test
    fun showsTheGroupAndLetsOnlyAnAdminRenameIt() {
        // The user named "me" is made the signed-in user, which the first-member check below
        // depends on.
        Profile.setUsername(app, "me")
        Profile.setDomain(app, "example.org")
        val domains = DomainManager.Companion
        domains.setLocalHost(app, "example.org")
        val repository = MessageRepository.getInstance(app)
        storeGroup(repository, "team", "Team", true)
        storeGroup(repository, "club", "Club", false)

        val page = open("team")
        assertEquals("Team", page.findViewById<EditText>(R.id.groupName).text.toString())
        // Both stored members are counted, giving the label followed by (2).
        assertEquals(app.getString(R.string.group_participants) + " (2)",
            page.findViewById<TextView>(R.id.tvParticipants).text.toString())
        val list = page.findViewById<ListView>(R.id.groupOccupants)
        assertEquals(2, list.adapter.count)
        assertTrue((list.adapter.getItem(0) as ParticipantUser).user.isSelf(app))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.edit_group_name).visibility)

        assertTrue(Messaging.isNotificationEnabled(app, "team", ""))
        page.findViewById<View>(R.id.rlNotification).performClick()
        assertFalse(Messaging.isNotificationEnabled(app, "team", ""))

        // The second group's notifications stay on, because the click changed only the first
        // group's setting.
        val other = open("club")
        assertEquals("Club", other.findViewById<EditText>(R.id.groupName).text.toString())
        assertEquals(View.GONE, other.findViewById<View>(R.id.edit_group_name).visibility)
        assertTrue(Messaging.isNotificationEnabled(app, "club", ""))
    }
}
