/*
 * Hands the Android account framework the binder of an account authenticator when the service is
 * bound with the standard authenticator action, and answers every other bind with null.
 */
package com.welsanor.accountmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.AccountAuthenticator;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger;

public final class AuthenticatorService extends Service {


    public AuthenticatorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Intrinsics.checkNotNull(intent);
        if (Intrinsics.areEqual(intent.getAction(), "android.accounts.AccountAuthenticator")) {
            Logger.log("onBind - AccountAuthenticator successfully");
            // A new authenticator is built on each matching bind; none is kept by the service.
            AccountAuthenticator authenticator = new AccountAuthenticator(this);
            return authenticator.getIBinder();
        } else {
            return null;
        }
    }

}
