/*
 * Lists the device accounts visible to this app through AccountManager, as a fixed-size list
 * backed by the returned array.
 */
package com.calveria.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

final class AccountLister {
    private AccountLister() {
    }

    static List<Account> loadAccounts(Context context) {
        return Arrays.asList(AccountManager.get(context).getAccounts());
    }
}
