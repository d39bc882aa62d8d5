/*
 * Runs corporateContactDao.deleteAll(); the success log follows only if that suspending call
 * returns without throwing.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.Logger

internal suspend fun ContactsLocalDataSource.deleteAllCorporate() {
    Logger.log("deleteAllCorporate()")
    corporateContactDao.deleteAll()
    Logger.log("All corporate contacts successfully deleted")
}
