package com.ls.iris.engines.soundprocessing.waveform;

import android.media.AudioFormat;
import android.media.audiofx.Visualizer;

import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.SoundConfig;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Class for capturing waveform data.
 */
public final class WaveformCapture {

    private static final String TAG = LogUtils.getTag(WaveformCapture.class);

    private final int channelCount;
    private final int sampleRate;
    private final int callbackPeriod;

    private int callbackRate;
    private int captureSize;
    private WaveformListener listener;
    private ByteBuffer buffer;
    private boolean enabled;
    private CaptureState state = CaptureState.UNINITIALIZED;
    private final Object lock = new Object();

    public WaveformCapture(SoundConfig config) {
        // Bytes copied per step: two for 16-bit PCM, one otherwise
        channelCount = config.getEncoding() != AudioFormat.ENCODING_PCM_16BIT ? 1 : 2;
        // Starts at the smallest size the Visualizer reports, so a buffer exists before any
        // samples arrive.
        setCaptureSize(getCaptureSizeRange()[0]);
        sampleRate = config.getChannelCount();
        callbackPeriod = config.getSampleRate();
    }

    /**
     * Asks the native service for current waveform sampling buffer size.
     *
     * @return an array of two integers where first element is min size, second is the max size.
     */
    public static int[] getCaptureSizeRange() {
        int[] range = Visualizer.getCaptureSizeRange();
        // null where no native effect service answers (a JVM host): the platform's fixed bounds.
        return range != null ? range : new int[] {128, 1024};
    }

    /**
     * The listener receives the live backing array, which the next write overwrites. The callback
     * runs under the lock, so writes wait until it returns.
     */
    private void notifyListener(int idx) {
        if (listener != null) {
            synchronized (lock) {
                listener.onWaveformCaptured(this, buffer.array(), idx);
            }
        }
    }

    /**
     * Sets capture size of the waveform.
     * @param size new waveform capture size.
     * @throws IllegalStateException when change is attempted while the capture is enabled.
     */
    public void setCaptureSize(int size) {
        // setCaptureSize replaces the buffer, so it is refused while state is ENABLED.
        if (state == CaptureState.ENABLED) {
            throw new IllegalStateException("Should be called before setEnabled()");
        }
        captureSize = size;
        buffer = ByteBuffer.allocate(size);
    }

    /**
     * Sets the visualizer capture listener.
     *
     * @param listener visualizer capture event listener.
     * @param rate capture frequency to the listener.
     */
    public void setListener(WaveformListener listener, int rate) {
        this.listener = listener;
        this.callbackRate = rate;
    }

    /**
     * Puts the waveform capture into a configured initial state.
     *
     * @param enabled - <code>true</code> to enable and begin buffering the samples, or
     *                    <code>false</code> to disable and stop waiting for sounds buffer.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling moves to INITIALIZED, which allows setCaptureSize to be called again.
        state = enabled ? CaptureState.ENABLED : CaptureState.INITIALIZED;
    }

    /**
     * Writes the sound data buffer to the capture buffer while the stream is running.
     *
     * @param buffer the data to put to the buffer.
     */
    public void putSamples(byte[] buffer) {

        // The integer division runs before the multiply. For example, a 4096-byte chunk with
        // captureSize 1024 and channelCount 2 gives a step of 4096 / 1024 * 2 = 8 bytes.
        float declining   = buffer.length / captureSize * channelCount;
        int length        = buffer.length;
        int limit         = this.buffer.capacity();
        int bytesPut      = 0;

        synchronized (lock) {

            // Every call overwrites the buffer from the start. Copying stops at capacity or when
            // the source runs out.
            this.buffer.position(0);

            float i = 0;
            while (i < length && bytesPut < limit) {

                // Copies channelCount consecutive bytes per step, keeping both bytes of a 16-bit
                // sample together.
                for (int j = 0; j < channelCount; j++) {

                    int idx = (int) i + j;

                    try {
                        this.buffer.put(buffer[idx]);
                    } catch (BufferOverflowException e) {
                        LogUtils.debug(TAG, "Fault idx: " + idx + " buffer size: " + this.buffer
                                .capacity() + " source buffer size: " + length + " step: " + declining);
                        // Rethrown after logging the indices, so the caller still sees the
                        // overflow.
                        throw e;
                    }
                    bytesPut++;
                }

                i += declining;
            }
        }

        // Guards the divisions below against a zero divisor.
        if (this.buffer.capacity() > 0 && sampleRate != 0 && captureSize != 0) {

            // Uses integer division. For example, 4096 / sampleRate 2 / captureSize 1024 = 2, so
            // the index passed on is callbackPeriod / 2.
            int waveformCapacity = Math.max(1, buffer.length / sampleRate / captureSize);

            notifyListener(callbackPeriod / waveformCapacity);
        }
    }

    /**
     * Writes SILENCE buffer to the capture buffer while the sound stream is paused or stopped.
     *
     * @param size length of the silent chunk.
     */
    public void writeSilence(int size) {

        synchronized (lock) {

            buffer.position(0);

            // Zeroes captureSize bytes, which is the whole buffer because setCaptureSize allocates
            // exactly that size. size only affects the index passed on.
            for (int i = 0; i < captureSize; i++) {
                buffer.put((byte)0);
            }
        }

        if (buffer.capacity() > 0 && sampleRate != 0 && captureSize != 0) {

            int waveformCapacity = Math.max(1, size / sampleRate / captureSize);

            notifyListener(callbackPeriod / waveformCapacity);
        }
    }

    /**
     * Indicates whether the waveform data capture is enabled.
     *
     * @return <code>true</code> if the data capture is enabled, <code>false</code> otherwise.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
