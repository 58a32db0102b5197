package com.ls.iris.engines.soundprocessing;

/**
 * Recording state indicator
 * 
 */
public enum RecordingState
{
	IDLE,
	RECORDING,
	/**
	 * While PAUSED the recorder thread waits on its pause lock until resumed or stopped.
	 */
	PAUSED;
}
