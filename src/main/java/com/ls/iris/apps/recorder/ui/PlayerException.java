package com.ls.iris.apps.recorder.ui;

/**
 * A remote recording could not be reached because there is no network connection.
 */
final class PlayerException extends Exception {

    PlayerException(String message) {
        super(message);
    }
}
