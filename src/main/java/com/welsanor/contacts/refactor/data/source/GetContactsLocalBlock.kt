package com.welsanor.contacts.refactor.data.source

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.Contact2

// Uses the local data source's default for the first parameter
suspend fun getContactsLocalBlock(repository: ContactsRepository): Result<List<Contact2>> =
    ContactsRepository.getLocalSource(repository).getContacts()
