/*
 * Name syncing does nothing here; the call is only logged.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.Logger

internal suspend fun ContactsLocalDataSource.syncNames() {
    Logger.log("syncNames(). Ignoring")
}
