/*
 * Handles the No button of the disk-full dialog. The recording's library entry is deleted, then
 * the host activity, when still attached, is asked to refresh.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;

class DiscardOnClickListener implements DialogInterface.OnClickListener {
    
    final RecorderFragment owner;
    final RecordingFile recording;
    
    DiscardOnClickListener(RecorderFragment owner, RecordingFile recording) {
        this.owner = owner;
        this.recording = recording;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.discardFile(recording);
        if (owner.listener != null) {
            owner.listener.onRefresh();
        }
    }
}
