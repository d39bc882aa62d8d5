package unnamed

import kotlinx.coroutines.DispatchedTask
import kotlin.coroutines.Continuation

/**
 * The task goes through the dispatcher only if its delegate is a DispatchedContinuation and the
 * requested mode matches resumeMode in cancellability. Otherwise it resumes directly on the
 * calling thread.
 */
internal fun <T> DispatchedTask<T>.dispatch(mode: Int) {
    val delegate = this.delegate
    // mode 4 resumes the continuation in place instead of dispatching it
    val undispatched = mode == 4
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode == resumeMode.isCancellableMode) {
        val dispatcher = delegate.dispatcher
        val context = delegate.context
        // When no dispatch is needed, the task runs on this thread through the unconfined event
        // loop.
        if (dispatcher.safeIsDispatchNeeded(context)) {
            dispatcher.safeDispatch(context, this)
        } else {
            resumeUnconfined()
        }
    } else {
        resume(delegate, undispatched)
    }
}

/**
 * Modes 1 and 2 are cancellable.
 */
internal val Int.isCancellableMode: Boolean get() = this == 1 || this == 2

/**
 * Only mode 2 is reusable.
 */
internal val Int.isReusableMode: Boolean get() = this == 2

internal fun <T> DispatchedTask<T>.resume(delegate: Continuation<T>, undispatched: Boolean) {
    val state = takeState()
    val exception = getExceptionalResult(state)
    // The state is taken once, and an exceptional state becomes a failed Result.
    val result = if (exception != null) Result.failure<T>(exception) else Result.success(getSuccessfulResult<T>(state))
    if (undispatched) {
        @Suppress("UNCHECKED_CAST")
        val dispatched = delegate as DispatchedContinuation<T>
        val continuation = dispatched.continuation
        val countOrElement = dispatched.countOrElement
        val context = continuation.context
        // resume inside the continuation's thread context and restore the previous one afterwards
        val oldValue = updateThreadContext(context, countOrElement)
        val undispatchedCompletion =
            if (oldValue !== NO_THREAD_ELEMENTS) continuation.updateUndispatchedCompletion(context, oldValue) else null
        try {
            dispatched.continuation.resumeWith(result)
        } finally {
            // The old context is restored here unless an undispatched completion holds it and
            // reports that it is not yet cleared.
            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                restoreThreadContext(context, oldValue)
            }
        }
    } else {
        delegate.resumeWith(result)
    }
}

internal fun DispatchedTask<*>.resumeUnconfined() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    if (eventLoop.isUnconfinedLoopActive) {
        // an unconfined loop is already running on this thread, so queue the task into it
        eventLoop.dispatchUnconfined(this)
        return
    }
    // The count is raised before resuming and lowered in finally, so the loop is active exactly
    // while this runs.
    eventLoop.incrementUseCount(unconfined = true)
    try {
        resume(delegate, undispatched = true)
        // run the unconfined tasks queued while resuming
        while (eventLoop.processUnconfinedEvent()) {}
    } catch (e: Throwable) {
        // Any throwable, including one from a queued task, goes to handleFatalException.
        handleFatalException(e)
    } finally {
        eventLoop.decrementUseCount(unconfined = true)
    }
}
