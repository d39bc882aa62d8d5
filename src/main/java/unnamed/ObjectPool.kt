/*
 * Reuses objects through leases: acquire takes a free object or makes one with factory, and
 * releasing a lease resets the object and keeps it while fewer than size are held.
 */
package unnamed

/**
 * A small pool of reusable objects. Up to [size] released objects are kept and handed out again;
 * [resetTarget] clears an object before it goes back. When the pool is empty, [factory] makes a new
 * one.
 */
class ObjectPool<T>(
    private val size: Int,
    private val resetTarget: (T) -> Unit = {},
    private val factory: () -> T
) {
    private val free = ArrayDeque<T>(size)

    /**
     * An object borrowed from the pool, to be given back with [release] once the borrower is done.
     */
    inner class Lease internal constructor(private val target: T) {
        private var released = false

        fun get(): T = target

        fun release() {
            // The flag turns a second release into a no-op, so one lease never pools its object
            // twice.
            if (!released) {
                released = true
                recycle(target)
            }
        }
    }

    fun acquire(): Lease {
        // Only the deque is locked; factory runs outside the lock, so several threads may create
        // objects at the same time.
        val target = synchronized(free) { free.removeFirstOrNull() } ?: factory()
        return Lease(target)
    }

    /** Lends an object to [block] and takes it back afterwards, whatever block does. */
    inline fun <R> borrow(block: (T) -> R): R {
        val lease = acquire()
        try {
            return block(lease.get())
        } finally {
            lease.release()
        }
    }

    private fun recycle(target: T) {
        // Example: with size 2 and three leases released, the third object is still reset but then
        // dropped.
        resetTarget(target)
        synchronized(free) {
            if (free.size < size) {
                free.addLast(target)
            }
        }
    }
}
