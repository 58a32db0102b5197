/*
 * Handles a new pick in the account list: shows the chosen name as the summary, disconnects any
 * current Drive client, clears the resolving-error flag and forces a fresh connection to that
 * account.
 */
package com.ls.iris.apps.recorder.ui;

import android.accounts.Account;
import android.preference.Preference;

class AccountChangeListener implements Preference.OnPreferenceChangeListener {

    final SyncPreferencesFragment outer;

    AccountChangeListener(SyncPreferencesFragment outer) {
        this.outer = outer;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String accountName = (String) newValue;
        Account account = outer.accountsByName.get(accountName);
        if (account == null) {
            throw new RuntimeException("mAccounts varies with mAccountNames");
        }
        preference.setSummary(accountName);
        if (outer.driveClient != null) {
            outer.driveClient.disconnect();
        }
        outer.resolvingError = false;
        outer.settingsChanged = true;
        outer.connectAccount(account, true /* force new connection */);
        // Returning false keeps the list from storing the value; showAccountPreference sets it
        // once the client connects.
        return false;
    }

}
