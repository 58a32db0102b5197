/*
 * Writes the blocks that the processing thread queues through enqueueAudio into a temporary '.rec'
 * file beside the output. It waits on pauseLock while paused and on dataLock while the queue is
 * empty; resumeRecording and stopRecording wake it. Elapsed time is derived from the bytes written
 * and posted to the handler about once a second, and low disk space raises a single warning. When
 * the thread ends, the temp file becomes the output and a finish task is posted, unless the
 * microphone was locked or the recording is discarded, in which case the temp file is deleted.
 */
package com.ls.iris.engines.soundprocessing;

import android.media.AudioFormat;
import android.os.Message;

import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;
import com.ls.iris.engines.soundprocessing.recorder.SoundRecorder;
import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;
import com.ls.iris.engines.soundprocessing.util.StorageStats;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * Record thread implementation
 * 
 */
final class RecorderThread extends Thread
{
	final AbstractSoundProcessingService engine;
	/**
	 * Time of the last progress message; a new one goes out once recordedSeconds passes it by more
	 * than a second.
	 */
	float lastReportedSeconds;
	private final Queue<ByteBuffer> pendingBuffers = new LinkedList<ByteBuffer>();
	/**
	 * Up to ten written buffers kept for reuse by enqueueAudio.
	 */
	private final Stack<ByteBuffer> bufferPool = new Stack<ByteBuffer>();
	private SoundRecorder writer;
	/**
	 * The loop ends once this is UNINITIALIZED; it starts as the engine state and then changes
	 * only through setState.
	 */
	private EngineState state;
	final RecordingFile tempFile;
	final RecordingFile outputFile;
	private float recordedSeconds;
	private final Object dataLock = new Object();
	private final Object pauseLock = new Object();
	TagsCollection2 tags = new TagsCollection2();
	private final RecordFormat listener;

	/**
	 * Create recorder interface
	 * 
	 * @param file
	 *            - output file name
	 * @param listener
	 *            - recording format listener
	 */
	RecorderThread(AbstractSoundProcessingService engine, RecordingFile file, RecordFormat listener)
	{
		super("Recorder");
		this.engine = engine;
		this.outputFile = file;
		// Audio goes to '<output>.rec' first and is renamed to the output when recording ends.
		this.tempFile = new RecordingFile(file.getAbsolutePath() + ".rec");
		final String parent = file.getParent();
		// A parent directory is required because StorageStats measures free space there.
		if (parent == null)
			throw new IllegalArgumentException("File should have a parent");
		this.storageStats = new StorageStats(parent);
		this.listener = listener;
		state = engine.getEngineState();
	}
	
	private final StorageStats storageStats;

	private void sendProgress(long currentSeconds)
	{
		// message 2: recording time changed
		Message message = engine.handler.obtainMessage(2);
		message.arg1 = (int) currentSeconds;
		engine.handler.sendMessage(message);
	}

	void resumeRecording()
	{
		engine.stateChangeCause = StopReason.USER;
		// The state is set before the notify, so the loop woken from pauseLock already reads
		// RECORDING.
		if (!engine.isInState(RecordingState.RECORDING))
		{
			engine.onRecordingStateChanged(RecordingState.RECORDING,
					outputFile);
			synchronized (pauseLock)
			{
				pauseLock.notify();
			}
		}
	}

	void setState(EngineState state)
	{
		this.state = state;
	}

	synchronized void enqueueAudio(byte[] buffer)
	{
		ByteBuffer byteBuffer;
		// A pooled buffer is reused when one exists; put throws BufferOverflowException if that
		// buffer is smaller than the new block.
		if (bufferPool.empty())
		{
			byteBuffer = ByteBuffer.allocate(buffer.length);
		} else
		{
			byteBuffer = bufferPool.pop();
			byteBuffer.capacity();
		}
		((Buffer) byteBuffer).position(0);
		byteBuffer.put(buffer);
		((Buffer) byteBuffer).position(0);
		synchronized (pendingBuffers)
		{
			pendingBuffers.add(byteBuffer);
		}
		synchronized (dataLock)
		{
			dataLock.notify();
		}
	}

	void pauseRecording()
	{
		if (!engine.isInState(RecordingState.PAUSED))
			engine.onRecordingStateChanged(RecordingState.PAUSED,
					outputFile);
	}

	Tag createTag()
	{
		// The tag's position is the whole seconds recorded, in ms: 12.7 s gives 12000. Null is
		// returned when the collection rejects the tag.
		final long currentPositionMillis = 1000L * (long) recordedSeconds;
		String label = engine.getFileNameForIndex(tags.size() + 1);
		Tag tag = new Tag(currentPositionMillis);
		tag.setLabel(label);
		boolean added = tags.addTag(tag);
		return added ? tag : null;
	}

	void stopRecording()
	{
		// Clears the request and wakes both waits, so the loop sees the flag whether it is idle or
		// paused.
		engine.recordRequested = false;
		synchronized (dataLock)
		{
			dataLock.notify();
		}
		synchronized (pauseLock)
		{
			pauseLock.notify();
		}
	}

	@Override
	public void run()
	{
		engine.discardRecording = false;
		// A new recording starts as the user's, whatever ended the last one.
		engine.stateChangeCause = StopReason.USER;
		// A leftover temp file from an earlier run is removed so the new recording starts empty.
		if (tempFile.exists())
			tempFile.delete();
		engine.onRecordingStateChanged(RecordingState.RECORDING, outputFile);
		writer = SoundRecorder.create(engine, tempFile, listener,
				engine.getSoundConfig());
		lastReportedSeconds = 0;
		sendProgress(0L);
		boolean issuedDiskSpaceWarning = false;
		try
		{
			writer.start();
			while (engine.recordRequested && state != EngineState.UNINITIALIZED)
			{
				if (engine.recordingState == RecordingState.PAUSED)
				{
					synchronized (pauseLock)
					{
						try
						{
							// Checked again under pauseLock so that a resume or stop landing
							// between the outer check and wait() isn't missed.
							if (engine.recordingState == RecordingState.PAUSED && engine.recordRequested
									&& state != EngineState.UNINITIALIZED)
								pauseLock.wait();
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					if (!engine.recordRequested || state == EngineState.UNINITIALIZED)
						break;
				}
				// With nothing queued, waits up to a second for enqueueAudio or stopRecording,
				// then restarts the pass to re-check the flags; an interrupt ends the recording.
				if (pendingBuffers.isEmpty())
					synchronized (dataLock)
					{
						try
						{
							dataLock.wait(1000);
						} catch (InterruptedException e)
						{
							engine.recordRequested = false;
							e.printStackTrace();
						}
						continue;
					}
				ByteBuffer buffer = null;
				synchronized (pendingBuffers)
				{
					if (!pendingBuffers.isEmpty())
						buffer = pendingBuffers.poll();
				}
				if (buffer != null)
				{
					int capacity = buffer.capacity();
					byte[] bytes = buffer.array();
					writer.write(bytes);
					if (bufferPool.size() < 10)
						bufferPool.add(buffer);
					// Seconds = bytes / channels / bytes per sample / rate: 3528 bytes of 16-bit
					// stereo at 44100 Hz adds 3528/2/2/44100 = 0.02 s.
					recordedSeconds += (float) capacity
							/ engine.soundConfig.getChannelCount()
							/ (engine.soundConfig.getEncoding() == AudioFormat.ENCODING_PCM_16BIT ? 2
									: 1)
							/ engine.soundConfig.getSampleRate();
					float delta = recordedSeconds - lastReportedSeconds;
					if (delta > 1)
					{
						long intSeconds = (long) recordedSeconds;
						sendProgress(intSeconds);
						lastReportedSeconds = recordedSeconds;
					}
					// Free MiB = available blocks * block size / 1048576; below 10 it posts
					// timerRunnable with cause DISK_RUNNING_OUT, once per recording.
					final long spaceRemainingsMb = storageStats.getAvailableBlocks() * storageStats.getBlockSize() / 1048576L;
					if (!issuedDiskSpaceWarning && spaceRemainingsMb < 10)
					{
						engine.stateChangeCause = StopReason.DISK_RUNNING_OUT;
						engine.handler.post(engine.timerRunnable);
						issuedDiskSpaceWarning = true;
					}
				}
				tempFile.setDuration(TimeUnit.SECONDS.toMillis((long) recordedSeconds));
			}
		} catch (IOException e)
		{
			LogUtils.warn(engine.logTag,
					"Unable to create file " + tempFile.getAbsolutePath(), e);
			engine.onStorageError();
			engine.recordRequested = false;
			e.printStackTrace();
		} finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				} catch (IOException e)
				{
					LogUtils.warn(engine.logTag,
							"Unable to close file " + tempFile.getAbsolutePath(), e);
					// Told on the handler's thread: a toast can't be shown from this one.
					engine.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							engine.onStorageError();
						}
					});
					e.printStackTrace();
				}
			}
			// The file is kept unless the cause is MICROPHONE_LOCKED or discardRecording is set; a
			// kept file is renamed and passed to RecordingFinishedTask on the handler.
			if (engine.stateChangeCause != StopReason.MICROPHONE_LOCKED && !engine.discardRecording)
			{
				tempFile.renameTo(outputFile);
				outputFile.setDuration(tempFile.getDuration());
				synchronized (engine.headsetLock)
				{
					boolean tagged = false;
					if (engine.recordingListenerRef != null)
					{
						EngineCallback listener = engine.recordingListenerRef.get();
						if (listener != null)
							tagged = listener.isTaggingEnabled();
					}
					engine.handler.post(new RecordingFinishedTask(engine,
							outputFile, listener, tags, tagged));
				}
			} else
			{
				if (tempFile.exists())
					tempFile.delete();
			}
			// IDLE is reported on every exit path, after the file has been renamed or deleted.
			engine.onRecordingStateChanged(RecordingState.IDLE, outputFile);
		}
	}
}
