/*
 * An AbstractAccountAuthenticator that supports only addAccount. addAccount returns a Bundle
 * holding an intent for the app's login screen, and AccountManager starts that screen. The rest
 * either throw UnsupportedOperationException or return null.
 */
package unnamed

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.welsanor.frsiplibrary.applications.FrsipApplication

/**
 * The app's account in the system's account list. It holds no credentials of its own (the app
 * signs in to its server itself); it exists so the device's contacts can be linked to the app and
 * synced. Adding an account from the system settings opens the app's sign-in screen.
 */
class AccountAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
                            requiredFeatures: Array<out String>?, options: Bundle?): Bundle {
        val result = Bundle()
        // A safe cast: when the application is not a FrsipApplication, there is no login screen
        // class to open.
        val application = context.applicationContext as? FrsipApplication
        if (application == null) {
            // The error is returned in the result Bundle under AccountManager's error keys instead
            // of being thrown.
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION)
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "No sign-in screen")
            return result
        }
        val intent = Intent(context, application.loginActivityClass)
        // The response travels with the intent, so the opened screen can answer the account
        // request.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        // A Bundle holding KEY_INTENT asks AccountManager to start that screen rather than taking
        // it as the result.
        result.putParcelable(AccountManager.KEY_INTENT, intent)
        return result
    }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle {
        throw UnsupportedOperationException("The account has no properties")
    }

    /**
     * Returns no result Bundle.
     */
    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null

    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                              options: Bundle?): Bundle {
        throw UnsupportedOperationException("The account gives no tokens")
    }

    override fun getAuthTokenLabel(authTokenType: String?): String? = null

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                                   options: Bundle?): Bundle {
        throw UnsupportedOperationException("The account holds no credentials")
    }

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?,
                             features: Array<out String>?): Bundle {
        val result = Bundle()
        // True only when no features were asked for: null or an empty array gives true, while any
        // requested feature gives false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features.isNullOrEmpty())
        return result
    }
}
