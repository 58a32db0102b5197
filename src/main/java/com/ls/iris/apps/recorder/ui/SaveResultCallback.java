/*
 * Receives the answer from the save dialog. If the engine is already idle, the chosen name,
 * category and star are applied at once and the activity is refreshed; otherwise they are held and
 * the running recording is stopped. Cancelling does nothing.
 */
package com.ls.iris.apps.recorder.ui;

import com.ls.iris.apps.recorder.utils.RecordingSaveListener;
import com.ls.iris.engines.soundprocessing.RecordingState;
import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;

class SaveResultCallback implements RecordingSaveListener {
    
    final RecorderFragment owner;
    final RecordingFile recording;
    
    SaveResultCallback(RecorderFragment owner, RecordingFile recording) {
        this.owner = owner;
        this.recording = recording;
    }

    @Override
    public void onSaveCancelled() {
        // Do nothing
    }

    @Override
    public void onSaveConfirmed(long startTime, String filePath) {
        if (owner.recordingState == RecordingState.IDLE) {
            final PendingRecording record;
            // The star flag is taken from the fragment when the save is confirmed, not when the
            // dialog opened.
            record = new PendingRecording(recording, filePath, startTime, owner.starred);
            owner.changeRecordParams(record);
            if (owner.listener != null) {
                owner.listener.onRefresh();
            }
        } else {
            owner.holdPendingRecording(recording, filePath, startTime);
        }
    }
}
