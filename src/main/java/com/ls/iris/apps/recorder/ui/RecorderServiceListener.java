/*
 * Forwards engine callbacks to RecorderFragment, dropping time and state updates while the
 * fragment is not added, since its views and activity may be gone then.
 */
package com.ls.iris.apps.recorder.ui;

import android.os.Bundle;

import com.ls.iris.engines.soundprocessing.EngineCallback;
import com.ls.iris.engines.soundprocessing.RecordingState;
import com.ls.iris.engines.soundprocessing.StopReason;
import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;

class RecorderServiceListener implements EngineCallback {
    
    private final RecorderFragment owner;
    
    RecorderServiceListener(RecorderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onRecordingTime(int duration, long totalTime) {
        if (owner.isAdded()) {
            owner.updateTime(duration, totalTime);
        }
    }

    @Override
    public void onRecordingState(RecordingState recordingState, StopReason reason,
                                 RecordingFile recording, Bundle stateExtras, long remainingTime) {

        if (owner.isAdded()) {
            final RecorderFragment fragment = owner;
            fragment.onRecordingStateChanged(recordingState, reason, recording, stateExtras, remainingTime);
        }
    }

    /**
     * Tagging is allowed only while the fragment is started, that is between onStart and onStop.
     */
    @Override
    public boolean isTaggingEnabled() {
        final RecorderFragment fragment = owner;
        return fragment.started;
    }
}
