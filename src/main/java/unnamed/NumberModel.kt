/*
 * Holds a contact's number entries and the label shown before each one.
 */
package unnamed

/**
 * One number of a contact, of the [type] named ("IM" for the IM id).
 */
data class NumberModel(val type: String, val number: String)

/**
 * Hears the number picked in the number switch sheet.
 */
interface NumberSelectionListener {
    fun onNumberSelected(title: String, number: String)
}

/**
 * The label of a number's type, as shown before the number ("IM", "Mobile").
 */
object NumberTypeFormatter {
    @JvmStatic
    fun format(type: String?): String {
        val text = type?.trim().orEmpty()
        // Trims the type, then uses Room.IM's own spelling for any case of it or capitalises the
        // first letter; example: " mobile " gives "Mobile", and null gives "".
        return if (text.equals(Room.IM, ignoreCase = true)) Room.IM else text.replaceFirstChar { it.uppercaseChar() }
    }
}
