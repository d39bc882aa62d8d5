/*
 * Exposes the unread-chat count through a MediatorLiveData that follows the repository's count and
 * turns a null count into 0.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.welsanor.messaging.v2.data.source.MessageRepository

/**
 * The main screen's chat badge: the number of chat messages not read yet, as the signed-in
 * profile's message store counts them.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val unreadCount: LiveData<Int?> =
        MessageRepository.getInstance(application).dataSource.observeUnreadCount()
    private val missedChats = MediatorLiveData<Int>()

    init {
        // The source is observed only while missedChats has an active observer, and these updates
        // run on the main thread.
        missedChats.addSource(unreadCount) { missedChats.value = it ?: 0 }
    }

    fun getMissedChats(): LiveData<Int> = missedChats

    /** Shows the count again, e.g. after a message was read elsewhere. */
    fun refreshMissedChats() {
        // Sends the last known count again, or 0 if none has arrived; setValue must be called on
        // the main thread.
        missedChats.value = unreadCount.value ?: 0
    }
}
