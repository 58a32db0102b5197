package com.ls.iris.apps.recorder.ui;

/**
 * Receives the title of the recording once the player has loaded it.
 */
public interface StringCallback {

    void onTitleLoaded(String title);
}
