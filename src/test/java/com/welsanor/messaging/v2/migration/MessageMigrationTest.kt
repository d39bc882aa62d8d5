/*
 * Seeds the former messages, muc_info and muc_participants tables for one profile and runs the
 * migration for that profile. It then reads the result back through a repository opened on the
 * profile's new database. The legacy rows cover a plain one-to-one message, one carrying a file, a
 * group message with a named sender, a group title change stored as a system message, and a row
 * owned by another profile. The migration's job is joined before any read, so every check sees the
 * finished state.
 */
package com.welsanor.messaging.v2.migration

import android.content.ContentValues
import android.preference.PreferenceManager
import com.welsanor.messaging.application.TestMessagingApplication
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.data.source.local.MessageDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import unnamed.MessageDatabaseHelper
import unnamed.RosterDatabaseHelper

/**
 * The move of a profile's messages from the former chat database: users, groups with their
 * members, conversations and messages with what they carry; the former rows are gone afterwards.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestMessagingApplication::class)
class MessageMigrationTest {

    private val app = RuntimeEnvironment.getApplication() as TestMessagingApplication
    private val profile = "me@example.org"

    /**
     * Builds a legacy messages row with the columns every row needs, owned by the test profile,
     * incoming and unread. extra runs last, so a caller can add columns or override one, as x1
     * does with owner.
     */
    private fun legacyMessage(id: String, from: String, body: String, date: Long, extra: ContentValues.() -> Unit = {}) =
        ContentValues().apply {
            put("id", id); put("owner", profile); put("fromWhom", from); put("serverName", "")
            put("dateRec", date); put("bodytext", body); put("isIncoming", 1); put("state", 0)
            put("replyto", ""); put("isread", 0); extra()
        }

    @Test
    fun profileMessagesMoveToTheChatDatabase() = runBlocking {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("com.welsanor.frsiplibrary.profile.Profile.USERNAME", "me")
            .putString("com.welsanor.frsiplibrary.profile.Profile.DOMAIN", "example.org")
            .apply()
        // The legacy database comes from its helper singleton, the same one that is checked empty
        // at the end.
        val legacy = MessageDatabaseHelper.getInstance(app).writableDatabase
        legacy.insert("messages", null, legacyMessage("m1", "ann", "hello ann", 1_000))
        // The f-columns describe m2's file, which the migration is expected to turn into an
        // attachment named report.pdf.
        legacy.insert("messages", null, legacyMessage("m2", "ann", "", 2_000) {
            put("fid", "f9"); put("fname", "report.pdf"); put("fsize", 4096); put("ftype", "application/pdf")
            put("attachmentType", 0)
        })
        // In a group row, mucActualSender names who wrote it, and the check below expects that
        // user as the message's sender.
        legacy.insert("messages", null, legacyMessage("m3", "team_1", "hi team", 3_000) {
            put("mucActualSender", "bob")
        })
        legacy.insert("messages", null, legacyMessage("m4", "team_1", "", 4_000) {
            // The pipe-separated value holds the message kind, the acting account and the new
            // title, which display later renders as a sentence.
            put("mucActualSender", "bob"); put("systemMessage", "TitleSystemMessage|bob@example.org|Team")
        })
        // Another profile's row stays out of this profile's database.
        legacy.insert("messages", null, legacyMessage("x1", "zoe", "not mine", 5_000) { put("owner", "other@example.org") })
        legacy.insert("muc_info", null, ContentValues().apply {
            put("id", "team_1"); put("owner", profile); put("serverName", ""); put("groupType", 1)
        })
        // Participants point at their muc_info row by row_id, and 1 is the rowid SQLite gives the
        // first row put into the empty table.
        val roomRow = 1L
        legacy.insert("muc_participants", null, ContentValues().apply {
            put("row_id", roomRow); put("participant", "bob"); put("serverName", ""); put("isOwner", 1)
        })
        legacy.insert("muc_participants", null, ContentValues().apply {
            put("row_id", roomRow); put("participant", "ann"); put("serverName", ""); put("isOwner", 0)
        })
        // The roster database is opened so that it exists when the migration runs.
        RosterDatabaseHelper(app).openDatabase()

        // execute returns a job, and join suspends inside runBlocking until the migration has
        // finished.
        MessageMigration.execute(app, listOf(profile)).join()

        // The repository is given a database built for this profile, so reads go to where the
        // migration wrote.
        val repository = MessageRepository.getInstance(app, MessageDatabase.build(app, profile))
        val data = repository.dataSource
        val ann = data.getUser("ann", "")!!
        // One-to-one conversations are found by their user; the mapping is written on first use.
        val annConversation = data.getConversationByUserId(ann.uid)!!
        val annMessages = data.getMessagesPage(annConversation.uid, 0)
        // Page 0 is newest first, so m2 at 2_000 comes before m1 at 1_000.
        assertEquals(listOf("m2", "m1"), annMessages.map { it.message.messageId })
        assertEquals("report.pdf", annMessages[0].attachment!!.name)
        assertEquals("hello ann", annMessages[1].message.body)

        val team = data.getGroup("team_1", "")!!
        val members = data.getParticipantsByGroup(team.uid).associate { it.user.id to it.participant.isAdmin }
        // isOwner 1 becomes an admin participant and 0 a plain member.
        assertEquals(mapOf("bob" to true, "ann" to false), members)
        val teamMessages = data.getMessagesPage(data.getConversationByGroup(team.uid)!!.conversation!!.uid, 0)
        assertEquals(listOf("m4", "m3"), teamMessages.map { it.message.messageId })
        assertEquals("bob changed the group name to Team", teamMessages[0].systemMessage!!.display(app))
        assertEquals("bob", teamMessages[1].user.id)

        // zoe appears only in the other profile's row, so no user is created for her here.
        assertEquals(null, data.getUser("zoe", ""))
        // The former messages table is expected to be empty afterwards, including the other
        // profile's row.
        assertTrue(MessageDatabaseHelper.getInstance(app).readableDatabase
            .rawQuery("SELECT * FROM messages", null).use { it.count == 0 })
    }
}
