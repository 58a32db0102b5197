package com.ls.iris.view;

/**
 * Receives start, progress and stop events from a WaveformView.
 */
public interface WaveformListener {
	void onWaveformStart(WaveformView view);
	void onWaveformProgress(WaveformView view, int progress, boolean byUser);
	void onWaveformStop(WaveformView view);
}
