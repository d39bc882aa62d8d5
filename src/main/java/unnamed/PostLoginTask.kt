/*
 * Both steps block the calling thread through runBlocking, so run() belongs on a worker thread.
 * The migration, when it runs, is awaited through join, so names only start loading once the
 * migration has finished.
 */
package unnamed

import android.content.Context
import android.database.DatabaseUtils
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.welsanor.messaging.v2.migration.MessageMigration
import kotlinx.coroutines.runBlocking

/**
 * What follows a chat login, on a thread of its own: the profile's messages kept by the app's
 * former versions are moved to the chat's database, and users stored without a name get theirs.
 */
class PostLoginTask(private val context: Context) : Runnable {

    override fun run() {
        val profile = Profile.getLoggedInProfile(context)
        val legacy = MessageDatabaseHelper.getInstance(context).readableDatabase
        // Counts only this profile's rows in the two legacy tables. For example, 0 messages and 2
        // muc_info rows still give 2 and start the migration, while 0 in both skips it.
        val legacyRows = DatabaseUtils.queryNumEntries(legacy, "messages", "owner = ?", arrayOf(profile)) +
                DatabaseUtils.queryNumEntries(legacy, "muc_info", "owner = ?", arrayOf(profile))
        val application = context.applicationContext
        if (legacyRows > 0 && application is FrsipApplication) {
            Logger.info("Migrating %d rows of the former chat database", legacyRows)
            runBlocking { MessageMigration.execute(application, listOf(profile)).join() }
        }
        runBlocking { MessageRepository.getInstance(context).dataSource.loadNames() }
    }
}
