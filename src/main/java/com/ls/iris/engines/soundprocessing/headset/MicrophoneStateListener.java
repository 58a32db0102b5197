/*
 * Callback interface reporting whether a microphone is currently available.
 */
package com.ls.iris.engines.soundprocessing.headset;

public interface MicrophoneStateListener {

    void onMicrophoneStateChanged(boolean available);

}
