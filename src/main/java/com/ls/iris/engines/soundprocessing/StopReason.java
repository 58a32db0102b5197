/*
 * Four named stop causes, from user request to failed audio focus.
 */
package com.ls.iris.engines.soundprocessing;

public enum StopReason {
    USER, MICROPHONE_LOCKED, DISK_RUNNING_OUT,
    AUDIOFOCUS_REQUEST_FAILED
}
