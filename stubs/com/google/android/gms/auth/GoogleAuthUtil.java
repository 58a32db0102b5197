package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Plain stand-in for Google Play services' OAuth token source (a sign-in service, not rebuilt
 * here): it hands out a token for a "com.google" account that AccountManager holds, one token per
 * account and scope until it is invalidated, and refuses any other account.
 */
public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                String key = accountName + ' ' + scope;
                String token = tokens.get(key);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    tokens.put(key, token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static synchronized void invalidateToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
