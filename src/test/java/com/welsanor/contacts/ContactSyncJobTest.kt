/*
 * Covers the contacts sync path. Signing in and setting up the main activity must leave exactly
 * one account of the app's package type, with automatic and periodic syncing on the contacts
 * authority. A sync is then started by calling the sync service's binder directly, as the system
 * would. A contact added to the server after the main screen's own fetch is expected to appear in
 * the local ContactsDatabase only after that sync.
 */
package com.welsanor.contacts

import android.Manifest
import android.accounts.AccountManager
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.ISyncAdapter
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.ContactsContract
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.frsipmobile.syncadapter.SyncService
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.await
import com.welsanor.stub.backend.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/**
 * The contacts sync: after sign-in the main screen makes the app's account, synced automatically
 * and daily; a sync the system starts through the app's sync adapter pulls the phonebook into the
 * app's store.
 */
@RunWith(RobolectricTestRunner::class)
class ContactSyncJobTest {

    @get:Rule
    val stub = StubServerRule()

    /** The device's contacts store, which a contacts sync runs against (Robolectric has none). */
    class DeviceContacts : ContentProvider() {
        // Every query returns no cursor and every insert, update or delete changes nothing, so the
        // sync sees a device store that is always empty.
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?,
                           sortOrder: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun aSyncPullsThePhonebook() {
        stub.server.addUser("1001", "secret")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // single fails unless exactly one account of the app's type exists after the main screen
        // is set up.
        val account = AccountManager.get(app).getAccountsByType(app.packageName).single()
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY))
        // 86400 seconds, which is one periodic sync per day.
        assertEquals(86400L, ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).single().period)

        // the main screen's own fetch is over before the phonebook changes
        waitFor { stub.server.requests().any { it.path.startsWith("v2/get/") && it.path.endsWith("/phonebook") } }
        // Extra time so that the fetch's response has been handled before Cy is added. Otherwise
        // that fetch could already store Cy, and the null check below would fail.
        Thread.sleep(500)
        val id = stub.server.contacts().addContact(JSONObject().put("firstname", "Cy").put("phone_number", "1004"))
        val contacts = ContactsDatabase.getInstance(app, Profile.getProfileKey(app)).contactDao()
        // Cy's id is absent locally before the sync, so finding it later can only come from the
        // sync.
        assertEquals(null, await { contacts.getById(id) })
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        // Binding with the sync adapter action returns the adapter's binder.
        // ISyncAdapter.Stub.asInterface wraps it so that startSync can be called directly.
        val adapter = Robolectric.buildService(SyncService::class.java).create().get()
            .onBind(Intent("android.content.SyncAdapter"))
        ShadowBinder.setCallingUid(Process.SYSTEM_UID) // only the system starts a sync
        ISyncAdapter.Stub.asInterface(adapter).startSync(null, ContactsContract.AUTHORITY, account, Bundle())

        waitFor { await { contacts.getById(id) } != null }
        // The pulled contact keeps the first name the server stored.
        assertEquals("Cy", await { contacts.getById(id) }!!.firstName)
    }
}
