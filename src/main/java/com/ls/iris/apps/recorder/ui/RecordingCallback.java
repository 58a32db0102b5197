package com.ls.iris.apps.recorder.ui;

/**
 * Listener notified by {@link RecorderFragment}.
 */
public interface RecordingCallback {
    void onFileAdded(final String filePath);

    /**
     * Called on every file-added broadcast, with or without a pending recording.
     */
    void onRefresh();
}
