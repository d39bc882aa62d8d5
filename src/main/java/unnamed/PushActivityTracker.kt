/*
 * A process-wide singleton. Each push-opened screen registers itself, and only the most recent one
 * stays referenced.
 */
package unnamed

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The screen last opened by tapping an offline push. Only one is kept open: a newer one closes
 * the one before, so quick taps on several notifications don't stack them.
 */
class PushActivityTracker private constructor() {

    /**
     * Held weakly, so a closed screen can be garbage-collected.
     */
    private var current: WeakReference<Activity>? = null

    @Synchronized
    fun register(activity: Activity) {
        val previous = current?.get()
        // A screen that registers twice is not finished, nor is one that is already finishing.
        if (previous != null && previous !== activity && !previous.isFinishing) {
            Logger.debug("closing the earlier push screen %s", previous.localClassName)
            previous.finish()
        }
        current = WeakReference(activity)
    }

    companion object {
        private val instance = PushActivityTracker()

        fun getInstance(): PushActivityTracker = instance
    }
}
