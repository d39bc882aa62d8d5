// The three-argument startCoroutineUninterceptedOrReturn is internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Runs a suspending block on the calling thread. Each suspendWith call becomes an iteration of
 * drive instead of a nested stack frame.
 */
internal class RestrictedCoroutine<T, R>(
    block: suspend RestrictedScope<T, R>.(T) -> R, value: T
) : RestrictedScope<T, R>(), Continuation<R> {

    @Suppress("UNCHECKED_CAST")
    private var block = block as suspend RestrictedScope<*, *>.(Any?) -> Any?
    private var value: Any? = value
    /**
     * Starts as this, so the outermost block's result lands in resumeWith and ends drive.
     */
    @Suppress("UNCHECKED_CAST")
    private var continuation: Continuation<Any?>? = this as Continuation<Any?>

    // A success holding COROUTINE_SUSPENDED marks that no result is stored yet
    private var result: Result<Any?> = Result.success(COROUTINE_SUSPENDED)

    // Continuation<R> implementation, it stores the result
    override fun resumeWith(result: Result<R>) {
        // A null continuation is the signal for drive to return.
        continuation = null
        this.result = result
    }

    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    /**
     * Only records the argument and the caller. Drive starts the block with them on its next
     * iteration.
     */
    override suspend fun suspendWith(value: T): R = suspendCoroutineUninterceptedOrReturn { cont ->
        @Suppress("UNCHECKED_CAST")
        this.continuation = cont as Continuation<Any?>
        this.value = value
        COROUTINE_SUSPENDED
    }

    @Suppress("UNCHECKED_CAST")
    fun drive(): R {
        while (true) {
            // Retrieve current values
            val result = result
            // getOrThrow rethrows a failure stored by resumeWith.
            val continuation = continuation ?: return result.getOrThrow() as R
            if (result == Result.success(COROUTINE_SUSPENDED)) {
                // If there is no internal result, start the block
                val x = try {
                    block.startCoroutineUninterceptedOrReturn(this, value, continuation)
                } catch (t: Throwable) {
                    // An exception thrown synchronously is delivered as a failure, then the loop
                    // continues.
                    continuation.resumeWith(Result.failure(t))
                    continue
                }
                if (x != COROUTINE_SUSPENDED) {
                    // The block finished execution, call the continuation with x
                    continuation.resumeWith(Result.success(x))
                }
            } else {
                // Resume the captured continuation with the stored result
                this.result = Result.success(COROUTINE_SUSPENDED)
                // The stored result is cleared first so it is delivered only once.
                continuation.resumeWith(result)
            }
        }
    }
}
