package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// Adds appendContext to originalContext; rl0 elements present in both are merged through i(),
// unmatched rl0 elements of the appended context always go through m(),
// unmatched ones of the original context only when forScope is set
fun combineContexts(
    originalContext: CoroutineContext,
    appendContext: CoroutineContext,
    forScope: Boolean
): CoroutineContext {
    val originalHasElements = originalContext.hasMergeableElements()
    val appendHasElements = appendContext.hasMergeableElements()
    // Without rl0 elements on either side, the plain plus is enough.
    if (!originalHasElements && !appendHasElements) {
        return originalContext + appendContext
    }
    var remaining = appendContext
    // Matched keys are removed from remaining so that merged elements are not added a second time.
    val folded = originalContext.fold<CoroutineContext>(EmptyCoroutineContext) { result, element ->
        if (element !is rl0<*>) return@fold result + element
        val match = remaining[element.key]
        if (match == null) {
            result + if (forScope) element.m() else element
        } else {
            remaining = remaining.minusKey(element.key)
            result + element.i(match)
        }
    }
    // Only rl0 elements go through m(); other leftovers stay as they are.
    if (appendHasElements) {
        remaining = remaining.fold<CoroutineContext>(EmptyCoroutineContext) { result, element ->
            if (element is rl0<*>) result + element.m() else result + element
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
        result || element is rl0<*>
    }

// z21.a() is added when the combined context has no ContinuationInterceptor
fun mm0.newChildContext(context: CoroutineContext): CoroutineContext {
    val combined = combineContexts(R3(), context, true)
    // The identity check stops z21.a() from being added to itself.
    return if (combined !== z21.a() && combined[ContinuationInterceptor] == null) {
        combined + z21.a()
    } else {
        combined
    }
}

fun CoroutineContext.mergeWith(addedContext: CoroutineContext): CoroutineContext {
    if (!addedContext.hasMergeableElements()) return this + addedContext
    return combineContexts(this, addedContext, false)
}

// Walks up the caller frames until an mi5 is found; stops at a kotlinx.coroutines.e frame
fun pm0.findMarkedCaller(): mi5<*>? {
    // this is checked only against the stop type and is never returned; only callers can match.
    var frame: pm0 = this
    while (true) {
        if (frame is kotlinx.coroutines.e<*>) return null
        frame = frame.callerFrame ?: return null
        if (frame is mi5<*>) return frame
    }
}

fun ck0<*>.updateMarkedCompletion(context: CoroutineContext, oldValue: Any?): mi5<*>? {
    if (this !is pm0) return null
    // Only applies when the context holds an oi5.c element.
    if (context[oi5.c] == null) return null
    val completion = findMarkedCaller()
    completion?.j1(context, oldValue)
    return completion
}
