package com.ls.iris.engines.soundprocessing.waveform;

/**
 * Only ENABLED blocks setCaptureSize. setEnabled(false) returns to INITIALIZED.
 */
enum CaptureState {
    UNINITIALIZED,

    INITIALIZED,

    /**
     * Capturing process has been started.
     */
    ENABLED;
}
