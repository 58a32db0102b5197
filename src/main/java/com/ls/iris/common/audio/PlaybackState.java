/*
 * States the service broadcasts in the state-changed intent.
 */
package com.ls.iris.common.audio;

public enum PlaybackState {
	IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED
}
