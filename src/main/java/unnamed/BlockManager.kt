/*
 * Passes an unblock on to UnblockHelper and relays the result to the caller's own callback type,
 * so callers do not depend on UnblockHelper's interface.
 */
package unnamed

import android.content.Context
import com.welsanor.messaging.model.BlockItem

/**
 * The block list screen's changes: an unblock goes through UnblockHelper.
 */
object BlockManager {
    interface UnblockCallback {
        fun onSuccess()
        fun onFailure()
    }

    @JvmStatic
    fun unblock(context: Context, item: BlockItem, callback: UnblockCallback?) {
        // The unblock still runs with a null callback; its outcome is just not reported.
        UnblockHelper.unblock(context, item, object : UnblockHelper.UnblockCallback {
            override fun onSuccess() {
                callback?.onSuccess()
            }

            override fun onFailure() {
                callback?.onFailure()
            }
        })
    }
}
