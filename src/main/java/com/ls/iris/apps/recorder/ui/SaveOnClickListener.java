/*
 * Handles Yes on the disk-full dialog by opening the save dialog for the recording; saveRecording
 * shows nothing if the fragment is no longer visible.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;

class SaveOnClickListener implements DialogInterface.OnClickListener {
    
    final RecorderFragment owner;
    final RecordingFile recording;
    
    SaveOnClickListener(RecorderFragment owner, RecordingFile recording) {
        this.owner = owner;
        this.recording = recording;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveRecording(recording);
    }
}
