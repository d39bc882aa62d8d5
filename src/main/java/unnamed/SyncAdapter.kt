/*
 * The system calls onPerformSync on a background thread of its own. The method blocks that thread
 * while the phonebook fetch runs, records the outcome in syncResult, and then links the device's
 * contacts for the account.
 */
package unnamed

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.runBlocking

/**
 * The contacts sync of the app's account, run by the system on its own thread: fetches the frSIP
 * phonebook into the app's store (when signed in to a server) and links the device's contacts to
 * the app.
 */
class SyncAdapter(context: Context, autoInitialize: Boolean) : AbstractThreadedSyncAdapter(context, autoInitialize) {

    override fun onPerformSync(account: Account, extras: Bundle?, authority: String?, provider: ContentProviderClient?,
                               syncResult: SyncResult) {
        Logger.debug("Contacts sync of %s", account.name)
        val application = context.applicationContext as? FrsipApplication
        // The fetch needs both the app's own application class and a non-empty server address.
        // Without either, the fetch is skipped and only the linking below runs.
        if (application != null && RequestManager.getHttpsAddress(context).isNotEmpty()) {
            val result = runBlocking { ContactsRepository.create(application, context).fetchContactsInBackground() }
            if (result.status != Result.Status.SUCCESS) {
                Logger.warn("Phonebook not fetched: %s", result.error)
                // A failed fetch is counted as an I/O error in the sync statistics.
                syncResult.stats.numIoExceptions++
            } else {
                // A successful result with no data adds 0.
                syncResult.stats.numEntries += (result.data?.size ?: 0).toLong()
            }
        }
        // Runs on every sync, whether the fetch was skipped, failed or succeeded.
        LinkedContactsSyncer(context).syncLinkedContacts(account, LinkedContactsSyncer.mimeType(context), account.name)
    }
}
