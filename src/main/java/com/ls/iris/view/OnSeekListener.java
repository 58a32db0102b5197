package com.ls.iris.view;

/**
 * Receives the start, value changes and stop of a seek on a WaveformView.
 */
public interface OnSeekListener {
	void onSeekStarted(WaveformView view);
	void onValueChanged(WaveformView view, int value, boolean fromUser);
	void onSeekStopped(WaveformView view);
}
