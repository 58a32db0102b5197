/*
 * When there is just one account, dismisses the account list dialog as soon as it opens, so a
 * single choice is not offered.
 */
package com.ls.iris.apps.recorder.ui;

import android.preference.ListPreference;
import android.preference.Preference;

class AccountListClickListener implements Preference.OnPreferenceClickListener {

    final SyncPreferencesFragment outer;

    AccountListClickListener(SyncPreferencesFragment outer) {
        this.outer = outer;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (outer.accountNames.length == 1) {
            // Don't show the list when only one account exists
            ((ListPreference) preference).getDialog().dismiss();
        }
        return true;
    }

}
