/*
 * Three processing policies; RecorderBinder.setMode stores one as the service's recordingPolicy.
 */
package com.ls.iris.engines.soundprocessing;

public enum ProcessingMode {
	ALWAYS,
	PLAYBACK_ONLY,
	RECORDING_ONLY
}
