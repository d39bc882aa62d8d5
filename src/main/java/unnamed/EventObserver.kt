/*
 * Runs the action only on an Event's first delivery; null events and events already handled are
 * skipped.
 */
package unnamed

import androidx.lifecycle.Observer

/**
 * Observes a LiveData of events and runs the action for each event not handled yet.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}
