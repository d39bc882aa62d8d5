package unnamed

/**
 * The contact search under the name the list screens use.
 */
typealias SearchQuery = ContactSearch
