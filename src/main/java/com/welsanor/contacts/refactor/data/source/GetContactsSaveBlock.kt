package com.welsanor.contacts.refactor.data.source

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.Contact2

/**
 * Despite the name, this saves the list through saveFavoriteList.
 */
suspend fun getContactsSaveBlock(repository: ContactsRepository, list: List<Contact2>): Result<List<Contact2>> =
    repository.saveFavoriteList(list)
