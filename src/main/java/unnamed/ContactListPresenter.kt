/*
 * Exposes a single start call, with no counterpart for stopping or searching.
 */
package unnamed

/**
 * Drives a ContactListView: loads and shows the list once the view is shown.
 */
interface ContactListPresenter {
    fun start()
}
