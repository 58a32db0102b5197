/*
 * Chooses between two waveform modes: STATIC and CONTINUOUS.
 */
package com.ls.iris.view;

public enum WaveformMode {
	/**
	 * WaveRenderer draws by this mode, and TagLayer places tags by it.
	 */
	STATIC, CONTINUOUS
}
