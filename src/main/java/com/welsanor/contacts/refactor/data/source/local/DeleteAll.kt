/*
 * Calls localContactDao.deleteAll() between two log lines; the success log is written only if that
 * suspending call returns normally.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.Logger

internal suspend fun ContactsLocalDataSource.deleteAll() {
    Logger.log("deleteAll()")
    localContactDao.deleteAll()
    Logger.log("All contacts successfully deleted")
}
