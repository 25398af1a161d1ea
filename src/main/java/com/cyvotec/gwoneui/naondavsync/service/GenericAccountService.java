/*
 * Exposes an account authenticator to Android's account framework through a bound service.
 * onCreate logs and creates the authenticator, and onBind returns its binder, so onCreate must
 * have run before a bind is served. The authenticator answers every account operation with null
 * except the account-removal check, which uses the base class.
 */
package com.cyvotec.gwoneui.naondavsync.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.util3.FileLogger;

public class GenericAccountService extends Service {
    /**
     * Created in onCreate and null until then.
     */
    private GenericAccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        FileLogger.writeLog(31, "Service created");
        authenticator = new GenericAccountAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        FileLogger.writeLog(31, "Service destroyed");
    }

    /**
     * This is an inner class, so each instance belongs to the service that created it, and the
     * service passes itself as the Context.
     */
    public class GenericAccountAuthenticator extends AbstractAccountAuthenticator {

        public GenericAccountAuthenticator(Context context) {
            super(context);
        }

        /**
         * Returns null, like the other credential, token, label, property and feature operations
         * below, and none of them read their arguments.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
                                               Account account) throws NetworkErrorException {
            // Asks the base class whether the account may be removed and returns that same bundle,
            // null included.
            Bundle result = super.getAccountRemovalAllowed(response, account);

            if (result != null
                    && result.containsKey(AccountManager.KEY_BOOLEAN_RESULT)
                    && !result.containsKey(AccountManager.KEY_INTENT)) {
                result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
            }

            return result;
        }

    }
}
