package com.ls.iris.engines.soundprocessing;

import android.os.Bundle;

import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;

/**
 * Callback interface for notification of recording events.
 * 
 */
public interface EngineCallback
{
	/**
	 * Use this callback to handle progress events
	 * 
	 * @param elapsedTime
	 *            - elapsed time in seconds
	 * @param maxRecordTime
	 *            - max allocated record time
	 */
	public void onRecordingTime(int elapsedTime, long maxRecordTime);

	/**
	 * Use this callback to handle recording start/stop events.
	 * 
	 * @param state
	 *            - new recording state
	 * @param cause
	 *            - cause code
	 */
	public void onRecordingState(RecordingState state, StopReason cause, RecordingFile file, Bundle arguments, long maxRecordTime);
	
	/**
	 * Use this callback to detect whether tagging is enabled or not.
	 */
	public boolean isTaggingEnabled();
}
