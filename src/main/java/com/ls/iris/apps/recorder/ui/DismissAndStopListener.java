/*
 * Handles OK on the disk-full dialog shown when there is no file. It closes the dialog and, if the
 * host activity is attached, asks it to refresh.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

class DismissAndStopListener implements DialogInterface.OnClickListener {
    
    final RecorderFragment owner;
    
    DismissAndStopListener(RecorderFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (owner.listener != null) {
            owner.listener.onRefresh();
        }
    }
}
