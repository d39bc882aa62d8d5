/*
 * Runs at most one favourite update at a time across the app and reports it through LiveData. A
 * screen first flips the contact's isFavorite and then calls syncFavorite. The update runs in the
 * scope held here, and the flip is undone if the update fails. Every outcome, including a refused
 * call, posts a snackbar message.
 */
package com.welsanor.contacts.refactor

import androidx.lifecycle.MutableLiveData
import com.welsanor.contacts.R
import com.welsanor.frsiplibrary.network.retro.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import unnamed.Contact
import unnamed.Event
import unnamed.Logger

/**
 * The one favourite change being sent to the server, shared by every contact screen: whether it
 * runs, whether it adds or removes a favourite, and the message telling how it ended. The change
 * outlives the screen that started it.
 */
object FavoriteContactSyncState {
    /**
     * SupervisorJob keeps one failed update from cancelling later ones; the main dispatcher lets
     * the LiveData values be set directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** True while a favourite change is being sent. */
    @JvmStatic
    val isInProgress = MutableLiveData(false)

    /** The message (string resource) telling how the last change ended. */
    @JvmStatic
    val snackBarMessage = MutableLiveData<Event<Int>>()

    /** True while a favourite is added, false while one is removed, null when none is sent. */
    @JvmStatic
    var isFavoriteSyncCompleted: Boolean? = null
        private set

    /**
     * Sends the favourite state of [contact] through [update]. While it runs, other changes are
     * refused; when it fails, [favorite] and the contact get their former state back.
     */
    @JvmStatic
    fun syncFavorite(contact: Contact?, update: (Contact) -> suspend () -> Result<Boolean>,
                     favorite: MutableLiveData<Boolean>) {
        if (contact == null) return
        // The caller has already flipped isFavorite, so a refused call flips it back before
        // posting the busy message.
        if (isInProgress.value == true) {
            Logger.debug("A favourite change is already being sent")
            contact.isFavorite = !contact.isFavorite
            favorite.value = contact.isFavorite
            snackBarMessage.value = Event(R.string.favorite_sync_busy_message)
            return
        }
        val adding = contact.isFavorite
        isFavoriteSyncCompleted = adding
        // Values are set with setValue, so syncFavorite must be called on the main thread.
        isInProgress.value = true
        scope.launch {
            // update(contact) only builds the call; the call itself is made here, inside the
            // coroutine.
            val result = update(contact)()
            // A success status whose data is false or null still counts as a failure.
            val succeeded = result.status == Result.Status.SUCCESS && result.data == true
            if (!succeeded) {
                contact.isFavorite = !adding
                favorite.value = !adding
            }
            isInProgress.value = false
            isFavoriteSyncCompleted = null
            // Example: a removal the server accepts posts favorite_removed_message; a refused
            // addition makes the contact non-favourite again and posts
            // favorite_sync_failed_message.
            snackBarMessage.value = Event(when {
                !succeeded -> R.string.favorite_sync_failed_message
                adding -> R.string.favorite_added_message
                else -> R.string.favorite_removed_message
            })
        }
    }
}
