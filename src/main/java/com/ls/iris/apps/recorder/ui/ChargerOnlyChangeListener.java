/*
 * Writes the charger-only checkbox value straight to the sync settings, marks the settings as
 * changed and ticks the box itself; returning false stops the preference from persisting the value
 * on its own.
 */
package com.ls.iris.apps.recorder.ui;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

class ChargerOnlyChangeListener implements Preference.OnPreferenceChangeListener {

    final SyncPreferencesFragment outer;

    ChargerOnlyChangeListener(SyncPreferencesFragment outer) {
        this.outer = outer;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        outer.settingsChanged = true;
        boolean enabled = (Boolean) newValue;
        outer.syncSettings.setChargerOnly(enabled);
        ((CheckBoxPreference) preference).setChecked(enabled);
        return false;
    }

}
