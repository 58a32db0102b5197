/*
 * Handles the OK button of the microphone-locked dialog in RecorderFragment. It deletes the
 * library entry for the recording, then asks the host activity to refresh.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;

class DiscardNeutralClickListener implements DialogInterface.OnClickListener {
    
    final RecorderFragment owner;
    final RecordingFile recording;
    
    DiscardNeutralClickListener(RecorderFragment owner, RecordingFile recording) {
        this.owner = owner;
        this.recording = recording;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.discardFile(recording);
        // The host is null after onDetach, so the refresh is skipped then.
        if (owner.listener != null) {
            owner.listener.onRefresh();
        }
    }
}
