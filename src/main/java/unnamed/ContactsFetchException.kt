package unnamed

/**
 * Contacts could not be read (a source answered nothing, a permission is missing).
 */
class ContactsFetchException(message: String) : Exception(message)
