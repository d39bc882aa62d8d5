/*
 * Keeps a single AppState. Its sync launches a directory fetch on an IO coroutine scope and raises
 * shouldReload when the fetch succeeds. Its getCachedContacts reads the stored directory and
 * blocks the calling thread until the read finishes. The repository comes from Koin's global
 * context on each call, so Koin must be started before either method runs.
 */
package unnamed

import android.content.Context
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext

/**
 * The directory phonebook of a uChat user, kept on the device and brought up to date from the
 * server. [shouldReload] tells the contact lists to read it again; [contactsChanged] that the user
 * changed a contact since.
 */
class AppState private constructor() {

    /**
     * The SupervisorJob means one failing sync does not cancel the scope, so later syncs can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun repository(): ContactsRepository = GlobalContext.get().get()

    /**
     * Fetches the directory in the background ([force]: from the server even when the device has
     * it) and keeps it; the lists reload once it is in. [showProgress] is for a caller that waits
     * on the result; the main screen does not.
     */
    fun sync(context: Context, showProgress: Boolean, force: Boolean) {
        scope.launch {
            val result = repository().getUchatContacts(force)
            Logger.debug("Directory sync: %s", result.status)
            // A failed fetch leaves shouldReload as it was.
            if (result.status == Result.Status.SUCCESS) {
                shouldReload = true
            }
        }
    }

    /**
     * The directory as the device keeps it; empty before the first sync.
     */
    fun getCachedContacts(context: Context): List<Contact> = runBlocking {
        val repository = repository()
        // When the device has no contacts stored, this returns the empty list without calling
        // getUchatContacts. Null data is also turned into an empty list.
        if (!repository.hasLocalContacts()) emptyList() else repository.getUchatContacts(false).data ?: emptyList()
    }

    companion object {
        @JvmField
        var shouldReload = false

        @JvmField
        var contactsChanged = false

        private val instance = AppState()

        /**
         * Ignores context and returns the same instance every time.
         */
        @JvmStatic
        fun getInstance(context: Context): AppState = instance
    }
}
