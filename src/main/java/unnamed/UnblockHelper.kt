/*
 * Runs the removal on BlockHelper's worker and posts the outcome through a main-looper Handler; an
 * exception counts as failure, and a null callback drops the result.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.welsanor.messaging.model.BlockItem
import com.welsanor.messaging.model.BlockRepository

/**
 * Removes an entry from the block list, off the main thread; the callback hears the outcome on
 * the main thread. Removing an entry that is not there fails.
 */
object UnblockHelper {
    interface UnblockCallback {
        fun onSuccess()
        fun onFailure()
    }

    @JvmStatic
    fun unblock(context: Context, item: BlockItem, callback: UnblockCallback?) {
        // The worker removes a fresh BlockItem built from the item's fields.
        val entry = BlockItem(item.jid, item.domain, item.type, item.name, item.note)
        // The worker holds the application context, not the caller's.
        val appContext = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        BlockHelper.worker.execute {
            val done = try {
                BlockRepository.remove(appContext, entry)
            } catch (e: Exception) {
                Logger.error(e, "Unblock of %s failed", entry)
                // Logged and turned into false, so the callback hears onFailure and the worker
                // thread does not throw.
                false
            }
            main.post { if (done) callback?.onSuccess() else callback?.onFailure() }
        }
    }
}
