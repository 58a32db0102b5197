/*
 * Clears the fragment's resolving-error flag when the Play services error dialog closes, so a
 * later connection failure can start a new resolution.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {

    final SyncPreferencesFragment outer;

    DismissListener(SyncPreferencesFragment outer) {
        this.outer = outer;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        outer.resolvingError = false;
    }

}
