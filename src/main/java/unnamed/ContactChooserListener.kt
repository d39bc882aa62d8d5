/*
 * Callback through which a contact list opened for a choice hands back the picked contact's
 * details.
 */
package unnamed

/**
 * Told the contact chosen from a list opened for a choice: its user, name, number and e-mail
 * (what is unknown is empty).
 */
interface ContactChooserListener {
    fun onContactChosen(userId: String = "", name: String = "", number: String = "", email: String = "")
}
