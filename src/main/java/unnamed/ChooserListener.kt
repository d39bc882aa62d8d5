package unnamed

/**
 * The contact chooser's listener under the name the pick screens use.
 */
typealias ChooserListener = ContactChooserListener
