package com.ls.iris.apps.recorder.ui.view;

/**
 * What a MediaButton shows and what a tap on it does: start, pause, or resume.
 */
public enum MediaButtonState {
    INITIAL, PAUSED, RUNNING
}
