/*
 * Checks the account service's binding rules and the sign-in flow in a Robolectric test.
 * AuthenticatorService hands out a binder only for the account manager's authenticator action.
 * Through that binder, addAccount answers with an intent that opens the sign-in screen. Last,
 * SyncService must give a binder for the sync adapter action.
 */
package com.welsanor.accountmanager

import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.Intent
import android.os.Bundle
import com.welsanor.contacts.TestContactsApplication
import com.welsanor.frsipmobile.syncadapter.SyncService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestContactsApplication::class)
class AuthenticatorServiceTest {

    @Test
    fun onlyTheSystemsAuthenticatorBindingGetsTheAuthenticatorWhichSendsNewAccountsToSignIn() {
        val service = Robolectric.setupService(AuthenticatorService::class.java)
        // Any other action gets no binder, so only the system's authenticator binding reaches the
        // authenticator.
        assertNull(service.onBind(Intent("some.other.action")))
        val binder = service.onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        assertNotNull(binder)

        // Filled in by the response stub's onResult; it must be set by the time addAccount
        // returns, or the !! on the next read throws.
        var answer: Bundle? = null
        val response = object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(value: Bundle?) { answer = value }
            override fun onRequestContinued() {}
            override fun onError(errorCode: Int, errorMessage: String?) {}
        }
        // the caller is the system's account manager
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER)
        // Only the account type and an empty options bundle are passed; the result comes back
        // through the response stub rather than as a return value.
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(response, "com.welsanor.frsipMobile", null, null, Bundle())
        val intent = answer!!.getParcelable<Intent>(AccountManager.KEY_INTENT)!!
        // the test application's sign-in screen
        assertEquals(android.app.Activity::class.java.name, intent.component!!.className)

        // The sync adapter service must also bind for the framework's sync adapter action.
        assertNotNull(Robolectric.setupService(SyncService::class.java).onBind(Intent("android.content.SyncAdapter")))
    }
}
