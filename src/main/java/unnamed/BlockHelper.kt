/*
 * Copies the item, runs the repository's add on one background thread, and posts the outcome back
 * to the main looper. Any exception from the repository counts as a failure and is logged.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.welsanor.messaging.model.BlockItem
import com.welsanor.messaging.model.BlockRepository
import java.util.concurrent.Executors

/**
 * Adds an entry to the block list, off the main thread; the callback hears the outcome on the
 * main thread.
 */
object BlockHelper {
    interface BlockCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * A single thread, so block requests run one after another in the order they were made.
     */
    internal val worker = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun block(context: Context, item: BlockItem, callback: BlockCallback?) {
        // a copy: the screen reuses its item for the next button
        val entry = BlockItem(item.jid, item.domain, item.type, item.name, item.note)
        // The application context, so the queued work holds on to no screen.
        val appContext = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        worker.execute {
            val done = try {
                BlockRepository.add(appContext, entry)
                true
            } catch (e: Exception) {
                Logger.error(e, "Block of %s failed", entry)
                false
            }
            // With a null callback, nothing is reported; a failure is only logged.
            main.post { if (done) callback?.onSuccess() else callback?.onFailure() }
        }
    }
}
