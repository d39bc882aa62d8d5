/*
 * Wraps a value so only the first reader gets it: the first getContentIfNotHandled call sets
 * hasBeenHandled, and later calls return null.
 */
package unnamed

/**
 * A value handed to an observer once: after getContentIfNotHandled() has given it out, later
 * calls (a re-subscribed observer after rotation, say) get null.
 */
open class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}
