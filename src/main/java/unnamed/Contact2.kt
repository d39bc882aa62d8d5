package unnamed

/**
 * The contact model under the name the newer contact screens and data sources use.
 */
typealias Contact2 = Contact
