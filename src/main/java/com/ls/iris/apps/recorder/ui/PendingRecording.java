/*
 * Immutable holder for a recording file, its path, start time and a resumed flag, held until its
 * parameters can be applied.
 */
package com.ls.iris.apps.recorder.ui;

import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;

final class PendingRecording {
    final RecordingFile recorder;
    final String filePath;
    final long startTime;
    final boolean resumed;

    PendingRecording(final RecordingFile recorder, final String filePath,
                     final long startTime, final boolean resumed) {
        this.recorder = recorder;
        this.filePath = filePath;
        this.startTime = startTime;
        this.resumed = resumed;
    }
}
