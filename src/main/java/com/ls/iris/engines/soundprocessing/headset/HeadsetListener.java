package com.ls.iris.engines.soundprocessing.headset;

/**
 * Listener for wired headset connect/disconnect events
 */
public interface HeadsetListener {

    /**
     * microphoneAvailable is true only when the plug broadcast reported a microphone.
     */
    void onHeadsetConnected(boolean microphoneAvailable);

    void onHeadsetDisconnected();

}
