/*
 * Closed set of events a screen handles: a contact saved, a contact deleted, or the selection
 * cleared.
 */
package unnamed

/**
 * What happened to the contacts of a screen.
 */
sealed class ContactEvent {
    class Saved(val contact: Contact) : ContactEvent()
    class Deleted(val contact: Contact) : ContactEvent()
    object SelectionCleared : ContactEvent()
}
