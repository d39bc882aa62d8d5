/*
 * Builds the instance once with double-checked locking: the volatile read skips the lock once the
 * instance is set. The arguments of later calls are ignored.
 */
package unnamed

/**
 * Base of a companion object that keeps one instance of its class, made from the first argument
 * given to [getInstance] (typically a Context).
 */
open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                // The creator is dropped after its one use, so whatever it captured can be freed.
                creator = null
            }
        }
    }
}
