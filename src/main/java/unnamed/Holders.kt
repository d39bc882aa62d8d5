/*
 * Small helpers: a lazily built, resettable cache; a value rebuilt on demand that becomes null on
 * failure; a filter that keeps null; and an error-logging hook.
 */
package unnamed

/**
 * A value taken from [provider] on first use and kept until [reset], which also runs the reset
 * action (e.g. to reset the holders that depend on this one).
 */
class ValueHolder<T>(private val provider: () -> T?, private val reset: () -> Unit) {
    /**
     * A separate flag, so a provider that returns null is cached too and not called again on each
     * get.
     */
    private var cached = false
    private var value: T? = null

    fun get(): T? {
        if (!cached) {
            value = provider()
            cached = true
        }
        return value
    }

    fun current(): T? = get()

    /**
     * The value is cleared before the reset action runs, so a get inside that action calls the
     * provider afresh.
     */
    fun reset() {
        cached = false
        value = null
        reset.invoke()
    }
}

/**
 * A value rebuilt on each [refresh]; a build that fails leaves no value. [onChanged] runs after
 * each refresh.
 */
class StateHolder<T>(private val builder: () -> T, private val onChanged: () -> Unit) {
    private var value: T? = null

    fun refresh() {
        // A failed build replaces any earlier value with null rather than keeping the stale one;
        // onChanged runs either way.
        value = try {
            builder()
        } catch (e: Exception) {
            Logger.debug("state not built: $e")
            null
        }
        onChanged()
    }

    fun value(): T? = value
}

/**
 * Keeps a value only when it passes the check.
 */
object IndexFilter {
    fun <T> filter(value: T?, predicate: (T) -> Boolean): T? = value?.takeIf(predicate)
}

/**
 * Reports a state the code should never reach, to the log as an error.
 */
object ErrorReporter {
    fun report(message: String) {
        Logger.error("unexpected: %s", message)
    }
}
