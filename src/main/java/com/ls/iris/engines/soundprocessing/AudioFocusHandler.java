/*
 * Reacts to system audio focus changes for the sound processing service: a permanent or transient
 * loss pauses an ongoing recording and remembers that it did. Regaining focus first restarts
 * processing if the engine is uninitialized but looping or recording is still wanted. It then
 * resumes a recording that the loss had paused.
 */
package com.ls.iris.engines.soundprocessing;

import com.ls.iris.common.util.LogUtils;

/**
 * This audio focus change listener handles audio focus change events delivered
 * by the system.
 * 
 */
final class AudioFocusHandler implements
		android.media.AudioManager.OnAudioFocusChangeListener
{
	final AbstractSoundProcessingService engine;
	private boolean focusLost;

	AudioFocusHandler(AbstractSoundProcessingService engine)
	{
		this.engine = engine;
		focusLost = false;
	}

	@Override
	public void onAudioFocusChange(int code)
	{
		switch (code)
		{
		case android.media.AudioManager.AUDIOFOCUS_LOSS:
		case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (engine.isRecording())
			{
				focusLost = true;
				engine.pauseRecording();
				LogUtils.info(engine.logTag,
						"Recording paused because of audio focus loss");
			}
			break;
		case android.media.AudioManager.AUDIOFOCUS_GAIN:
			if (engine.recordRequested || engine.looping)
				if (engine.getEngineState() == EngineState.UNINITIALIZED)
					engine.startProcessing();
			// Only a pause this handler caused is resumed, so a recording paused for another
			// reason stays paused.
			if (focusLost && engine.isPaused())
			{
				focusLost = false;
				engine.resumeRecording();
			}
			break;
		default:
			LogUtils.debug(engine.logTag,
					"Unhandled audio focus change event");
		}
	}
}
