package com.welsanor.contacts.refactor.fetch

import unnamed.Contact

/**
 * Suspending extension on the listener that ignores the given contacts.
 */
suspend fun FetchContacts.FetchResultListener.fetchContactsSuccess(items: List<Contact>) {
}
