/*
 * Implementers receive "" as the number when the caller passes only the name.
 */
package unnamed

/**
 * Told which contact was picked to hear about a parked call: the name and, when the contact has
 * one, the number to notify ("" without one).
 */
interface NotifyListener {
    fun onContactSelected(name: String, number: String = "")
}
