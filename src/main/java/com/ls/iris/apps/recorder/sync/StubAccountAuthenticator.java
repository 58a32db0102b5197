/*
 * Minimal account authenticator. addAccount and confirmCredentials return null, and each of the
 * other five operations throws UnsupportedOperationException. It keeps no state, and every method
 * ignores its arguments.
 */
package com.ls.iris.apps.recorder.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * Stub account authenticator.
 */
public final class StubAccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Constructor.
     */
    public StubAccountAuthenticator(Context context) {
        super(context);
    }

    //----< AbstractAccountAuthenticator >-----------------------------------------------------

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType,
                             String authTokenType,
                             String[] requiredFeatures,
                             Bundle options) {

        // No account is created here, and the response callback is never invoked.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) {

        // Credentials are never checked; the method returns null without touching the response.
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // This and the four overrides below reject the request, so any caller relying on them gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }
}
