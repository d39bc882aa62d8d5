/*
 * Returns the child groups of a parent group id from contactGroupDao; it is public and
 * non-suspending, so it runs on whichever thread calls it.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.ContactGroup
import unnamed.Logger

fun ContactsLocalDataSource.getChildContactGroups(parentContactGroupId: Int): List<ContactGroup> {
    Logger.log("getChildContactGroups($parentContactGroupId)")
    return contactGroupDao.getChildren(parentContactGroupId)
}
