/*
 * Treats the record button as a toggle: the button's current state picks start, pause or resume on
 * the recorder fragment, and pause and resume clicks are logged.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;

import com.ls.iris.apps.recorder.ui.view.MediaButtonState;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.common.util.LogUtils;

final class RecordClickListener implements android.view.View.OnClickListener {

    final RecorderFragment owner;

    RecordClickListener(final RecorderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View view) {
        // The state is read at click time, so the branch taken follows whatever state the button
        // shows now.
        final MediaButtonState state = owner.recordButton.getState();
        switch (state) {
            case INITIAL: {
                // Unlike pause and resume, a start click isn't logged here.
                owner.startRecording();
                break;
            }
            case RUNNING: {
                Analytics.logClick("Pause");
                owner.pauseRecording();
                break;
            }
            case PAUSED: {
                Analytics.logClick("Resume");
                owner.resumeRecording();
                break;
            }
            // Any state other than INITIAL, RUNNING or PAUSED only logs a warning.
            default: {
                LogUtils.logWarning("OnRecordClickedListener", "Unexpected RecordButton state: " + state);
                break;
            }
        }
    }
}
