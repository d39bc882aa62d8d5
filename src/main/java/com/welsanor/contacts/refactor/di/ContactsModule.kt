/*
 * Registers Koin factories that build the contacts data sources and the repository fresh on every
 * request, plus two view models that each take the repository.
 */
package com.welsanor.contacts.refactor.di

import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.data.source.local.ContactsCorporateDatabase
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase
import com.welsanor.contacts.refactor.data.source.local.ContactsLocalDataSource
import com.welsanor.contacts.refactor.data.source.remote.ContactsRemoteDataSource
import com.welsanor.contacts.refactor.edit.ContactEditorViewModel
import com.welsanor.contacts.refactor.view.ContactViewViewModel
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.profile.Profile
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import unnamed.RequestManager
import unnamed.RetrofitClient

/**
 * The contacts' data sources and view models for Koin. Sources are made anew for each user: the
 * server address and the signed-in profile (whose databases they open) change at sign-in.
 */
val contactsModule = module {
    factory {
        // The Retrofit client targets whatever address RequestManager reports at creation time, so
        // a changed address reaches only sources made afterwards.
        ContactsRemoteDataSource(androidApplication() as FrsipApplication,
            RetrofitClient.getClient(androidContext(), RequestManager.getAddress(androidContext())))
    }
    factory {
        // The profile key is read at each creation, so it selects that profile's databases;
        // getInstance caches them, so a new source for the same profile reuses the open databases.
        val profile = Profile.getProfileKey(androidContext())
        ContactsLocalDataSource(androidApplication() as FrsipApplication,
            ContactsDatabase.getInstance(androidContext(), profile),
            ContactsCorporateDatabase.getInstance(androidContext(), profile), Dispatchers.IO)
    }
    factory {
        // The two get() calls resolve by parameter type to the factories above, each building a
        // new source for this repository.
        ContactsRepository(androidApplication() as FrsipApplication, get(), get(), Dispatchers.IO)
    }
    viewModel { ContactEditorViewModel(get()) }
    viewModel { ContactViewViewModel(get()) }
}
