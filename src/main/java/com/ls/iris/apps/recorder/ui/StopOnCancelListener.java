/*
 * Handles cancelling the audio-focus error dialog. Nothing is deleted; the attached host activity
 * is only asked to refresh.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

class StopOnCancelListener implements DialogInterface.OnCancelListener {
    
    final RecorderFragment owner;
    
    StopOnCancelListener(RecorderFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        if (owner.listener != null) {
            owner.listener.onRefresh();
        }
    }
}
