/*
 * Handles OK on the audio-focus error dialog. No file exists, so it only asks the attached host
 * activity to refresh.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

class StopOnClickListener implements DialogInterface.OnClickListener {
    
    final RecorderFragment owner;
    
    StopOnClickListener(RecorderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.listener != null) {
            owner.listener.onRefresh();
        }
    }
}
