/*
 * Receives the name picked in the account dialog that chooseAccount shows, maps it back to its
 * Account and forces a new connection to it; a name missing from the map throws.
 */
package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;

import com.ls.iris.common.util.ItemSelectListener;

class AccountPickCallback implements ItemSelectListener {

    final SyncPreferencesFragment outer;

    AccountPickCallback(SyncPreferencesFragment outer) {
        this.outer = outer;
    }

    @Override
    public void onItemSelected(String accountName) {
        Account account = outer.accountsByName.get(accountName);
        if (account == null) {
            throw new RuntimeException("mAccounts varies with mAccountNames");
        }
        outer.connectAccount(account, true /* force new connection */);
    }

}
