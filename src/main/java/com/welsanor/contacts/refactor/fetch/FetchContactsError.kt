package com.welsanor.contacts.refactor.fetch

/**
 * Suspending extension on the listener whose body does nothing with the message.
 */
suspend fun FetchContacts.FetchResultListener.fetchContactsError(errorMessage: String?) {
}
