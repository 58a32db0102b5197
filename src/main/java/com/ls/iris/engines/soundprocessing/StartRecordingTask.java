/*
 * Holds one recording state notification (state, cause, file, extras and a time value) and passes
 * it to the callback's onRecordingState on whichever thread runs it.
 */
package com.ls.iris.engines.soundprocessing;

import android.os.Bundle;

import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;

final class StartRecordingTask implements Runnable
{
	private final EngineCallback callback;
	private final RecordingState state;
	private final StopReason reason;
	private final RecordingFile file;
	private final Bundle extras;
	private final long elapsed;

	StartRecordingTask(EngineCallback callback, RecordingState state,
			StopReason reason, RecordingFile file, Bundle extras, long elapsed)
	{
		this.callback = callback;
		this.state = state;
		this.reason = reason;
		this.file = file;
		this.extras = extras;
		this.elapsed = elapsed;
	}

	@Override
	public void run()
	{
		callback.onRecordingState(state, reason, file, extras, elapsed);
	}
}
