package com.ls.iris.engines.soundprocessing.util;

import com.ls.iris.common.util.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A ring buffer for audio data.
 */
public final class RingBuffer {
	
	private static final String TAG = LogUtils.getTag(RingBuffer.class);
	
	private int readPos = 0;
	private int writePos = 0;
	private int size;
	
	private final int channels;
	private final int sampleRate;
	private final int bytesPerSample;
	
	private final int capacity;
	
	// Internal buffer
	private final ByteBuffer buffer;
	
	public RingBuffer(int channels, int sampleRate, int bufferSeconds, int bytesPerSample) {
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bytesPerSample = bytesPerSample;
		// Capacity is in bytes. For example, 2 channels at 44100 Hz, 2 bytes per sample and 10
		// seconds gives 1,764,000.
		this.capacity = this.channels * this.sampleRate * this.bytesPerSample * bufferSeconds;
		this.buffer = ByteBuffer.allocateDirect(capacity);
	}
	
	public static int getMaxBufferSize(int channels, int sampleRate, int bytesPerSample) {
		// With maxMemory at 256 MiB, 64 MiB / 176400 bytes per second gives 380 seconds.
		return (int)(Runtime.getRuntime().maxMemory() / 4 / (channels * sampleRate * bytesPerSample)); // 1/4 max memory in seconds
	}
	
	protected void advanceWritePos(int bytesWritten) {
		// Positions always wrap modulo capacity.
		writePos = (writePos + bytesWritten) % capacity;
	}

	/**
     * Write bytes into the ring buffer.
     */
	public void write(final byte[] inb) {
		((Buffer) buffer).position(writePos);
		// Number of contiguos bytes on right hand side
		int bytesLeft = capacity - writePos;
		
		// Should never happen
		if (bytesLeft > buffer.remaining()) {
			LogUtils.logWarning(TAG, "Buffer left is greater than remaining");
		}
		
		// The first write fills only up to the end of the backing store.
		int firstWrite = bytesLeft < inb.length ? bytesLeft : inb.length;
		// Fill the ByteBuffer from current position up to bytesLeft
		buffer.put(inb, 0, firstWrite);
		size += firstWrite;
		// Advance buffer write pos
		advanceWritePos(firstWrite);
		
		// rest is the part that wraps to index 0; it is zero or negative when everything fitted.
		int rest = inb.length - bytesLeft;
		
		// Write to the left side
		if (rest > 0) {
			((Buffer) buffer).position(writePos);
			buffer.put(inb, bytesLeft, rest);
			size += rest;
			// Advance write pos again
			advanceWritePos(rest);
		}
		
		// On overrun, size is capped and readPos jumps to writePos, dropping the oldest bytes.
		if (size >= capacity) {
			size = capacity;
			// "Forget" the oldest data in the buffer
			readPos = writePos;
		}
	}

	public boolean isEmpty() {
		return size == 0;
	}
	
	public int getSampleCount() {
		return size > 0 ? (size/sampleRate)/2 : 0;
	}

	/**
     * Copy bytes out of the ring buffer.
     */
	public int read(byte[] outb) {
		int bytesRead = 0;
		// A read stops at the end of the backing store, so wrapped data needs a second call and
		// fewer than outb.length bytes may return.
		if (size > 0) {
			((Buffer) buffer).position(readPos);
			// Number of contiguous bytes on the right
			int bytesLeft = buffer.remaining();
			// Size of first read
			int firstRead = bytesLeft >= outb.length ? outb.length : bytesLeft;
			// Max bytes that can be read in this operation is size of the buffer
			if (firstRead > size) { firstRead = size; }
			// This read will advance buffer pos by firstRead
			buffer.get(outb, 0, firstRead);
			// Advance pos by firstRead
			advanceReadPos(firstRead);
			// Shrink available buffer length.
			size -= firstRead;
			// Total bytes read
			bytesRead += firstRead;
		}
		return bytesRead;
	}
	
	/**
     * Move read pointer.
     */
	protected void advanceReadPos(int bytesRead)  {
		readPos = (readPos + bytesRead) % capacity;
	}
}
