/*
 * Delivers messages from the worker threads on the handler's thread. Message 1 carries a captured
 * waveform, with the bytes in obj and the sampling rate in arg1, to the engine's waveform
 * listener. Message 2 carries elapsed recording seconds in arg1, which go to the recording
 * callback together with the engine's recording size and out as a local broadcast. The engine is
 * held weakly, and messages that arrive after it has been collected are ignored.
 */
package com.ls.iris.engines.soundprocessing;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.waveform.WaveformListener;

import java.lang.ref.WeakReference;

/**
 * Engine handler
 * 
 */
final class EngineHandler extends Handler
{
	private final WeakReference<AbstractSoundProcessingService> engineRef;

	EngineHandler(AbstractSoundProcessingService engine)
	{
		engineRef = new WeakReference<AbstractSoundProcessingService>(engine);
	}

	@Override
	public void handleMessage(Message message)
	{
		AbstractSoundProcessingService engine = engineRef.get();
		if (engine != null)
		{
			Object data;
			switch (message.what)
			{
			case 1: // waveform captured
				if (engine.engineListenerRef != null)
				{
					WaveformListener listener = engine.engineListenerRef.get();
					if (listener != null)
					{
						data = message.obj;
						if (data != null)
							listener.onWaveformCaptured(null,
									(byte[]) data, message.arg1);
					}
				}
				break;
			case 2: // recording time changed
				final long timeElapsedMax = engine.getRecordingSize();
				if (engine.recordingListenerRef != null)
				{
					EngineCallback listener = engine.recordingListenerRef.get();
					if (listener != null)
						listener.onRecordingTime(message.arg1, timeElapsedMax);
				}
				Intent intent = new Intent("com.ls.iris.engines.soundprocessing.ACTION_RECORDING_TIME_CHANGED");
				intent.putExtra("extra.recording.time.elapsed", message.arg1);
				intent.putExtra("extra.recording.time.max", timeElapsedMax);
				LocalBroadcastManager.getInstance(engine).sendBroadcast(intent);
				break;
			default:
				LogUtils.debug(engine.logTag,
						"Have no idea how to process message " + message.what);
				break;
			}
		}
		super.handleMessage(message);
	}
}
