package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.UndispatchedCoroutine
import kotlinx.coroutines.UndispatchedMarker

// Adds appendContext to originalContext; CopyableThreadContextElement elements present in both are merged through mergeForChild(),
// unmatched CopyableThreadContextElement elements of the appended context always go through copyForChild(),
// unmatched ones of the original context only when forScope is set
fun combineContexts(
    originalContext: CoroutineContext,
    appendContext: CoroutineContext,
    forScope: Boolean
): CoroutineContext {
    val originalHasElements = originalContext.hasMergeableElements()
    val appendHasElements = appendContext.hasMergeableElements()
    // Without CopyableThreadContextElement elements on either side, the plain plus is enough.
    if (!originalHasElements && !appendHasElements) {
        return originalContext + appendContext
    }
    var remaining = appendContext
    // Matched keys are removed from remaining so that merged elements are not added a second time.
    val folded = originalContext.fold<CoroutineContext>(EmptyCoroutineContext) { result, element ->
        if (element !is CopyableThreadContextElement<*>) return@fold result + element
        val match = remaining[element.key]
        if (match == null) {
            result + if (forScope) element.copyForChild() else element
        } else {
            remaining = remaining.minusKey(element.key)
            result + element.mergeForChild(match)
        }
    }
    // Only CopyableThreadContextElement elements go through copyForChild(); other leftovers stay as they are.
    if (appendHasElements) {
        remaining = remaining.fold<CoroutineContext>(EmptyCoroutineContext) { result, element ->
            if (element is CopyableThreadContextElement<*>) result + element.copyForChild() else result + element
        }
    }
    // With plus, appended elements replace original ones that have the same key.
    return folded + remaining
}

/**
 * Always returns null.
 */
fun CoroutineContext.getContextName(): String? = null

fun CoroutineContext.hasMergeableElements(): Boolean =
    fold(false) { result, element ->
        result || element is CopyableThreadContextElement<*>
    }

// Dispatchers.Default is added when the combined context has no ContinuationInterceptor
fun CoroutineScope.newChildContext(context: CoroutineContext): CoroutineContext {
    val combined = combineContexts(coroutineContext, context, true)
    // The identity check stops Dispatchers.Default from being added to itself.
    return if (combined !== Dispatchers.Default && combined[ContinuationInterceptor] == null) {
        combined + Dispatchers.Default
    } else {
        combined
    }
}

fun CoroutineContext.mergeWith(addedContext: CoroutineContext): CoroutineContext {
    if (!addedContext.hasMergeableElements()) return this + addedContext
    return combineContexts(this, addedContext, false)
}

// Walks up the caller frames until an UndispatchedCoroutine is found; stops at a kotlinx.coroutines.DispatchedCoroutine frame
fun CoroutineStackFrame.findMarkedCaller(): UndispatchedCoroutine<*>? {
    // this is checked only against the stop type and is never returned; only callers can match.
    var frame: CoroutineStackFrame = this
    while (true) {
        if (frame is kotlinx.coroutines.DispatchedCoroutine<*>) return null
        frame = frame.callerFrame ?: return null
        if (frame is UndispatchedCoroutine<*>) return frame
    }
}

fun Continuation<*>.updateMarkedCompletion(context: CoroutineContext, oldValue: Any?): UndispatchedCoroutine<*>? {
    if (this !is CoroutineStackFrame) return null
    // Only applies when the context holds an UndispatchedMarker element.
    if (context[UndispatchedMarker] == null) return null
    val completion = findMarkedCaller()
    completion?.saveThreadContext(context, oldValue)
    return completion
}
