/*
 * Handles cancelling the microphone-locked dialog the same way as its OK button: the recording's
 * library entry is deleted and the attached host activity is asked to refresh.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.DialogInterface;

import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;

class DiscardOnCancelListener implements DialogInterface.OnCancelListener {

    final RecorderFragment owner;
    final RecordingFile recording;

    DiscardOnCancelListener(RecorderFragment owner, RecordingFile recording) {
        this.owner = owner;
        this.recording = recording;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.discardFile(recording);
        if (owner.listener != null) {
            owner.listener.onRefresh();
        }
    }
}
