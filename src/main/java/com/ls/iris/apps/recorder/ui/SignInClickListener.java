/*
 * Handles a click on the sign-in preference by marking the sync settings as changed and letting
 * the fragment choose an account, connecting at once when only one exists.
 */
package com.ls.iris.apps.recorder.ui;

import android.preference.Preference;

class SignInClickListener implements Preference.OnPreferenceClickListener {

    final SyncPreferencesFragment outer;

    SignInClickListener(SyncPreferencesFragment outer) {
        this.outer = outer;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        outer.settingsChanged = true;
        outer.chooseAccount();
        return true;
    }

}
