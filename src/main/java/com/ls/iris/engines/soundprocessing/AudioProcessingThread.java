/*
 * Runs the engine's live audio loop on its own thread. After taking audio focus it opens a
 * recorder, a streaming track, the filter, the replay ring buffer, waveform capture and, with an
 * audio profile, an equalizer. Each pass then reads one microphone block, filters and copies it,
 * and stores it in or replaces it from the ring buffer. The block is played while looping or
 * replaying, queued for recording and fed to the waveform capture. Settings reach the loop as
 * service flags it polls and clears; teardown releases everything, sets UNINITIALIZED and abandons
 * focus.
 */
package com.ls.iris.engines.soundprocessing;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.filter.AutoGainFilter;
import com.ls.iris.engines.soundprocessing.filter.FilterMarker;
import com.ls.iris.engines.soundprocessing.filter.SoundFilter;
import com.ls.iris.engines.soundprocessing.filter.SoundFilterFactory;
import com.ls.iris.engines.soundprocessing.waveform.WaveformCapture;
import com.ls.iris.engines.soundprocessing.waveform.WaveformListener;
import com.ls.iris.engines.soundprocessing.util.RingBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * This thread applies audio filters and provides replay and persistent storage.
 */
final class AudioProcessingThread extends Thread implements WaveformListener
{
	
	final AbstractSoundProcessingService service;
	final SoundConfig soundConfig;
	private SoundFilter effect;
	private AudioTrack audioTrack;
	private AudioRecord audioRecord;
	private int replayTotalSize;
	private Equalizer equalizer;
	private WaveformCapture waveformCapture;
	/**
	 * Consecutive passes without audio; any successful read resets it, and at 10 while recording
	 * or looping the microphone is reported locked.
	 */
	private int emptyReadCount;
	/**
	 * Set once focus is granted; at the top of each pass the loop asks for focus again whenever
	 * this is false.
	 */
	private boolean audioFocused;
	private volatile boolean replaying;
	/**
	 * volatile so that a write from another thread is seen by the loop, which checks it at the top
	 * of every pass.
	 */
	private volatile boolean stopRequested;
	/**
	 * Starts as whether a headset is connected; the engine enters LOOPING only when both this and
	 * the service's looping flag are true.
	 */
	private boolean looping;

	AudioProcessingThread(AbstractSoundProcessingService service,
			SoundConfig soundConfig)
	{
		super("Audio Processing Thread");
		this.service = service;
		this.soundConfig = soundConfig;
	}

	/**
	 * Reads the track's session id, so run() calls it only after startPlayback.
	 */
	private void setupEffect()
	{
		effect = SoundFilterFactory.createFilter();
		int audioSessionId = audioTrack.getAudioSessionId();
		effect.skipSamples(audioSessionId);
		effect.setEnabled(true);
	}

	private void startRecording(int audioBufferSize)
	{
		// The recorder's buffer size is the read buffer's capacity, which allocateReadBuffer takes
		// from AudioRecord.getMinBufferSize.
		audioRecord = new AudioRecord(soundConfig.getAudioSource(),
				soundConfig.getSampleRate(), soundConfig.getBitDepth(),
				soundConfig.getEncoding(), audioBufferSize);
		audioRecord.startRecording();
	}

	private void startPlayback(ByteBuffer buffer)
	{
		int minBufferSize = AudioTrack.getMinBufferSize(
				soundConfig.getSampleRate(), soundConfig.getChannelMask(),
				soundConfig.getEncoding());
		// The track buffer is the larger of the read buffer and the track's own minimum, so a
		// whole read block fits into one write.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				soundConfig.getSampleRate(), soundConfig.getChannelMask(),
				soundConfig.getEncoding(),
				Math.max(buffer.capacity(), minBufferSize),
				AudioTrack.MODE_STREAM);
		audioTrack.play();
	}

	private void dispatchAudio(byte[] data)
	{
		// Nothing reaches the capture unless the mic flag is set and capture is enabled. ALWAYS
		// feeds every block, RECORDING_ONLY only while recording, and PLAYBACK_ONLY feeds blocks
		// while the service loops and otherwise writes the same number of bytes of silence.
		if (service.micFlag && waveformCapture.isEnabled())
		{
			switch (service.recordingPolicy)
			{
			case ALWAYS:
				waveformCapture.putSamples(data);
				break;
			case RECORDING_ONLY:
				if (service.recordingState == RecordingState.RECORDING)
					waveformCapture.putSamples(data);
				break;
			case PLAYBACK_ONLY:
				if (service.looping)
					waveformCapture.putSamples(data);
				else
					waveformCapture.writeSilence(data.length);
				break;
			}
		}
	}

	private void setupReplayBuffer()
	{
		int channels = soundConfig.getBitDepth() == AudioFormat.CHANNEL_IN_STEREO ? 2
				: 1;
		int bytesPerSample = soundConfig.getEncoding() == AudioFormat.ENCODING_PCM_16BIT ? 2
				: 1;
		int bufferTimeSeconds = RingBuffer.getMaxBufferSize(
				soundConfig.getSampleRate(), channels, bytesPerSample);
		// The replay length is the service's replayDuration capped by what RingBuffer allows for
		// this rate, channel count and sample width; e.g. 60 s asked against a 30 s maximum gives
		// 30 s.
		bufferTimeSeconds = Math.min(service.replayDuration,
				bufferTimeSeconds);
		LogUtils.info(service.logTag, "Max replay buffer size: "
				+ bufferTimeSeconds + " seconds");
		// Stored on the service, where the loop writes to it and replays from it under its own
		// lock.
		service.storageHelper = new RingBuffer(soundConfig.getSampleRate(),
				channels, bytesPerSample, bufferTimeSeconds);
	}

	private void reportReplayProgress(int progress)
	{
		// A progress task not yet run is removed before the new one is posted, so the listener is
		// handed only the latest value.
		service.handler.removeCallbacks(service.profileHolder);
		synchronized (service.listenerLock)
		{
			if (service.stateListenerRef != null)
			{
				EngineListener listener = service.stateListenerRef.get();
				if (listener != null)
				{
					service.profileHolder = new ProgressTask(listener,
							progress);
					service.handler.post(service.profileHolder);
				}
			}
		}
		// The same progress also goes out as a local broadcast carrying the REPLAYING state.
		Intent intent = new Intent(
				"com.ls.iris.engines.soundprocessing.ACTION_ENGINE_STATE_CHANGED");
		intent.putExtra("extra.engine.state",
				EngineState.REPLAYING);
		intent.putExtra(
				"extra.replay.progress",
				progress);
		LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
	}

	private void setupEqualizer()
	{
		// Priority 1, bound to the playback session so the equalizer shapes what the track plays.
		equalizer = new Equalizer(1, audioTrack.getAudioSessionId());
		equalizer.setEnabled(true);
	}

	private void releaseRecorder()
	{
		if (audioRecord != null)
		{
			// stop() only on an initialized recorder; release() runs either way.
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				audioRecord.stop();
			audioRecord.release();
		}
	}

	private void releaseTrack()
	{
		if (audioTrack != null)
		{
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
				audioTrack.stop();
			audioTrack.release();
		}
	}

	private void releaseEqualizer()
	{
		if (equalizer != null)
			equalizer.release();
	}

	private void releaseEffect()
	{
		if (effect != null)
			effect.reset();
	}

	private final ByteBuffer allocateReadBuffer()
	{
		// A direct buffer in native order, as AudioRecord.read(ByteBuffer, int) expects; its
		// capacity is the block size of every read.
		int readBufferSize = AudioRecord
				.getMinBufferSize(soundConfig.getSampleRate(),
						soundConfig.getBitDepth(), soundConfig.getEncoding());
		ByteBuffer buffer = ByteBuffer.allocateDirect(readBufferSize);
		buffer.order(ByteOrder.nativeOrder());
		LogUtils.debug(service.logTag, "Audio buffe size: " + readBufferSize);
		return buffer;
	}

	final void requestStop()
	{
		// Takes effect at the next pass of the loop, so the thread ends after finishing the
		// current block.
		stopRequested = true;
	}

	private void startVisualizer()
	{
		waveformCapture = new WaveformCapture(soundConfig);
		int[] sizeRange = WaveformCapture.getCaptureSizeRange();
		// Uses the smallest capture size WaveformCapture allows and registers this thread as its
		// listener.
		waveformCapture.setCaptureSize(sizeRange[0]);
		waveformCapture.setListener(this, 20);
		waveformCapture.setEnabled(true);
	}

	private void stopVisualizer()
	{
		if (waveformCapture != null)
			waveformCapture.setEnabled(false);
	}

	private boolean abandonAudioFocus()
	{
		service.audioManager.abandonAudioFocus(service.headsetHelper);
		return false;
	}

	/**
	 * @return the audio focus request result, 0 if the request has failed
	 */
	private int requestAudioFocus()
	{
		// The headset helper is the focus listener, so the same object is passed to
		// abandonAudioFocus on teardown.
		return service.audioManager.requestAudioFocus(service.headsetHelper,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	private void sleepBriefly()
	{
		try
		{
			// 100 ms between empty reads, so ten empty passes in a row span roughly one second.
			sleep(100);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private void applyEqualizerSettings()
	{
		// Band i gets levels[i] from the profile's EQ config; the loop calls this only when
		// profileSet is raised and an equalizer exists.
		short[] levels = service.audioProfile.getEqConfig().getBandValues();
		for (short i = 0; i < levels.length; i++)
			equalizer.setBandLevel(i, levels[i]);
		LogUtils.debug(
				service.logTag,
				"Sound config: " + "name - '"
						+ service.audioProfile.getName() + "' " + "band values"
						+ ": " + Arrays.toString(levels));
		LogUtils.debug(service.logTag, "EQ band value range: ["
				+ equalizer.getBandLevelRange()[0] + ", "
				+ equalizer.getBandLevelRange()[1] + "]");
		if (effect instanceof FilterMarker)
			((AutoGainFilter) effect).setSmoothing(service.audioProfile
					.isNoiseReductionEnabled());
	}

	private void applyVolume()
	{
		if (audioTrack != null)
		{
			float stereoVolumeLeft = 0;
			float stereoVolumeRight = 0;
			float rightHeadsetChannelVolume = 0;
			float leftHeadsetChannelVolume = 0;
			float maxVolume = AudioTrack.getMaxVolume();
			float minVolume = AudioTrack.getMinVolume();
			// gain works as balance: a positive gain lowers the left channel, a negative gain the
			// right, each to max*(1-|gain|) and clamped to the track minimum. With max 1.0 and
			// gain 0.25 this gives left 0.75 and right 1.0.
			leftHeadsetChannelVolume = service.gain > 0 ? maxVolume
					* (1f - Math.abs(service.gain)) : maxVolume;
			rightHeadsetChannelVolume = service.gain < 0 ? maxVolume
					* (1f - Math.abs(service.gain)) : maxVolume;

			stereoVolumeLeft = leftHeadsetChannelVolume < minVolume ? minVolume
					: leftHeadsetChannelVolume;
			stereoVolumeRight = rightHeadsetChannelVolume < minVolume ? minVolume
					: rightHeadsetChannelVolume;
			audioTrack.setStereoVolume(stereoVolumeLeft, stereoVolumeRight);
		}
	}

	@Override
	public void onWaveformCaptured(WaveformCapture capture, byte[] waveform,
			int samplingRate)
	{
		// The waveform goes to the service handler as message 1 with the sampling rate in arg1,
		// the code EngineHandler delivers to the engine listener.
		if (service.engineListenerRef != null)
		{
			// message 1: waveform captured
			Message message = service.handler.obtainMessage(1);
			message.what = 1;
			message.obj = waveform;
			message.arg1 = samplingRate;
			service.handler.sendMessage(message);
		}
	}

	void setLooping(boolean looping)
	{
		this.looping = looping;
	}

	@Override
	public void run()
	{
		// INITIALIZING is set before focus is asked for, so a refusal goes straight back to
		// UNINITIALIZED with cause AUDIOFOCUS_REQUEST_FAILED.
		service.setEngineState(EngineState.INITIALIZING);
		looping = service.isHeadsetConnected();
		// lockAcquired is true here when the request returned 0, that is, when it failed.
		boolean lockAcquired = requestAudioFocus() == 0;
		if (lockAcquired)
		{
			LogUtils.logWarning(service.logTag,
					"Audio focus request has failed. Aborting.");
			service.stateChangeCause = StopReason.AUDIOFOCUS_REQUEST_FAILED;
			service.setEngineState(EngineState.UNINITIALIZED);
			service.scheduleIdleCheck();
			return;
		}
		audioFocused = true;
		ByteBuffer readBuffer = allocateReadBuffer();
		try
		{
			// Order matters: the effect and the equalizer read the track's session id, so playback
			// starts before them.
			startRecording(readBuffer.capacity());
			startPlayback(readBuffer);
			setupEffect();
			setupReplayBuffer();
			startVisualizer();
			// the equalizer is needed only when an audio profile is present.
			if (service.hasAudioProfile())
				setupEqualizer();
			service.setEngineState(EngineState.INITIALIZED);

			if (service.looping && looping)
				service.setEngineState(EngineState.LOOPING);
			service.onProcessingStarted();
			// The loop runs while no stop is requested and the service still wants looping or
			// recording.
			while (!stopRequested
					&& (service.looping || service.recordRequested))
			{
				if (!audioFocused)
				{
					lockAcquired = requestAudioFocus() == 0;
					if (lockAcquired)
					{
						requestStop();
						LogUtils.logWarning(service.logTag,
								"Recording stops because we are not able to get audio focus");
						continue;
					} else
						audioFocused = true;
				}
				// Settings changes arrive as flags set on the service; they are applied here on
				// this thread and then cleared.
				if (equalizer != null && service.profileSet)
				{
					applyEqualizerSettings();
					service.profileSet = false;
				}
				if (service.headsetFlag)
				{
					applyVolume();
					service.headsetFlag = false;
				}

				if (service.looping && looping
						&& service.engineState != EngineState.LOOPING)
					service.setEngineState(EngineState.LOOPING);

				final int numberOfshorts;
				// Reads happen only while recording, while paused in LOOPING, or under the ALWAYS
				// policy; && binds tighter than ||, so PAUSED counts only together with LOOPING.
				// Any other pass counts as empty.
				if (service.recordingState == RecordingState.RECORDING
						|| service.recordingState == RecordingState.PAUSED
						&& service.engineState == EngineState.LOOPING
						|| service.recordingPolicy == ProcessingMode.ALWAYS)
					numberOfshorts = audioRecord.read(readBuffer,
							readBuffer.capacity());
				else
					numberOfshorts = 0;

				// read returns a byte count despite the name; zero or a negative error code goes
				// to the empty branch.
				if (numberOfshorts > 0)
				{
					emptyReadCount = 0;
					if (service.sensitivity > 0)
						effect.filter(readBuffer, service.sensitivity);
					// A direct buffer need not have an accessible array (a JVM's has none), so the
					// samples are copied out.
					final byte[] audioDataArray = new byte[readBuffer.capacity()];
					// duplicate() shares the content but has its own position, so rewinding it
					// leaves readBuffer's position alone; the full capacity is copied.
					ByteBuffer samples = readBuffer.duplicate();
					((Buffer) samples).position(0);
					samples.get(audioDataArray);
					if (service.storageHelper != null)
					{
						/*
						 * Ring buffer operations are better done synchronized,
						 * 'cause multithreaded use is possible.
						 */
						synchronized (service.storageHelper)
						{
							// While replaying, the block just read is overwritten with stored
							// audio, so the speaker plays the replay. Progress is (total -
							// remaining)/total*100: 1000 stored samples with 250 left gives 75.
							// Once the buffer is empty the state returns to LOOPING or
							// INITIALIZED.
							if (replaying)
							{
								if (service.engineState != EngineState.REPLAYING)
									service.setEngineState(EngineState.REPLAYING);
								service.storageHelper.read(audioDataArray);
								int progress = (int) (((float) (replayTotalSize - service.storageHelper
										.getSampleCount())
										/ replayTotalSize * 100));
								reportReplayProgress(progress);
								if (service.storageHelper.isEmpty())
									service.setEngineState(service.looping ? EngineState.LOOPING
											: EngineState.INITIALIZED);
							} else
							{
								// Otherwise live audio is appended, and replayTotalSize follows
								// the fill level so a later replay measures progress against it.
								if (service.engineState == EngineState.REPLAYING)
									service.setEngineState(service.looping ? EngineState.LOOPING
											: EngineState.INITIALIZED);
								service.storageHelper.write(audioDataArray);
								replayTotalSize = service.storageHelper
										.getSampleCount();
							}
						}
					}
					// if we are not in playback mode replay buffer is present,
					// but we are not sending anything to speakers.
					if (service.engineState == EngineState.LOOPING
							|| service.engineState == EngineState.REPLAYING)
						audioTrack.write(audioDataArray, 0, numberOfshorts);
					// dispatch data to the recorder.
					if (service.recorder != null
							&& service.recordingState == RecordingState.RECORDING)
						service.recorder.enqueueAudio(audioDataArray);
					dispatchAudio(audioDataArray);
				} else
				{
					// Empty pass: after a 100 ms sleep, ten in a row while recording or looping
					// set cause MICROPHONE_LOCKED and post timerRunnable. Posting doesn't reset
					// the count, so every further empty pass posts again until a read succeeds.
					sleepBriefly();
					if ((service.recordingState == RecordingState.RECORDING || service.engineState == EngineState.LOOPING)
							&& ++emptyReadCount >= 10)
					{
						// microphone is locked - not good situation.
						service.stateChangeCause = StopReason.MICROPHONE_LOCKED;
						service.handler.post(service.timerRunnable);
					}
				}
			}
		} finally
		{
			// Teardown runs even if setup throws, and each release step checks for null, so a
			// partly built setup is undone too.
			stopVisualizer();
			// we don't need filter more.
			releaseEffect();

			releaseEqualizer();
			releaseTrack();
			releaseRecorder();
			service.setEngineState(EngineState.UNINITIALIZED);
			abandonAudioFocus();
		}
		// Reached only on a normal exit; an exception from the loop propagates past it after the
		// finally block.
		service.onProcessingStopped();
	}
}
