/*
 * Callback receiving the capture, its waveform bytes and an index.
 */
package com.ls.iris.engines.soundprocessing.waveform;

public interface WaveformListener {

    void onWaveformCaptured(WaveformCapture capture, byte[] waveform, int idx);

}
