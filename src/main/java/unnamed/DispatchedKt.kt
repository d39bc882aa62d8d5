/*
 * Starts a suspend block directly on the calling thread and turns its immediate result into the
 * completion of a ScopedCoroutine. runBlockAtomic and runBlockDirect differ only in the atomic
 * flag they pass to runBlockWithMode. That function runs the block with the scope itself as the
 * continuation, completes the scope, and then either reports suspension, rethrows, or returns the
 * value. A DispatchException is always unwrapped to its cause before it completes anything.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * False only for a TimeoutCancellationException fired by this same coroutine; that is the one
 * exception direct mode may keep from rethrowing.
 */
internal fun ScopedCoroutine<*>.isForeignTimeout(e: Throwable): Boolean =
    e !is TimeoutCancellationException || e.coroutine !== this

/**
 * Completes the coroutine exceptionally with the wrapped cause, then throws that cause; it never
 * returns.
 */
internal fun handleDispatchException(coroutine: ScopedCoroutine<*>, exception: DispatchException): Nothing {
    coroutine.makeCompleting(CompletedExceptionally(exception.cause!!))
    throw exception.cause!!
}

internal fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    val q = onCoroutineCreated(completion)
    val r = try {
        val context = (q.context)
        // The thread context is installed only while the block starts, and finally restores it
        // even when starting throws.
        val oldValue = updateThreadContext(context, null)
        try {
            onCoroutineResumed(q)
            startCoroutineUninterceptedOrReturn(receiver, q)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        val exception = if (e is DispatchException) e.cause else e
        q.resumeWith(Result.failure(exception!!))
        return
    }
    if (r !== COROUTINE_SUSPENDED) q.resumeWith(Result.success(r as T))
}

internal fun <T, R> ScopedCoroutine<T>.runBlockAtomic(
    e: R,
    block: suspend R.() -> T
) = runBlockWithMode(true, e, block)

internal fun <T, R> ScopedCoroutine<T>.runBlockDirect(
    e: R,
    block: suspend R.() -> T
) = runBlockWithMode(false, e, block)

internal fun <R, T> ScopedCoroutine<T>.runBlockWithMode(
    atomic: Boolean,
    e: R,
    block: suspend R.() -> T
): Any? {
    var state = try {
        block.startCoroutineUninterceptedOrReturn(e, this)
    } catch (e: DispatchException) {
        handleDispatchException(this, e)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (state === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val result = tryMakeCompleting(state)
    if (result === WAITING_FOR_CHILDREN) return COROUTINE_SUSPENDED
    afterUndispatchedCompletion()
    if (result is CompletedExceptionally) {
        // Atomic mode rethrows every failure; direct mode rethrows its own timeout only when the
        // block itself threw, otherwise it returns the block's plain value.
        if (atomic || isForeignTimeout(result.cause))
            throw result.cause
        if (state is CompletedExceptionally) throw state.cause
    } else {
        state = unwrapState(result)
    }
    return state
}
