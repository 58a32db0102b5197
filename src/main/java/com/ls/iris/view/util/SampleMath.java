package com.ls.iris.view.util;

/**
 * Converts between a span of time in milliseconds and a count of sample bytes.
 */
public final class SampleMath {

    /**
     * Bytes that hold duration milliseconds of samples: 25000 ms at 100 samples/s of 2 bytes is
     * 5000 bytes.
     */
    public static int computeBufferSize(long duration, int sampleSize, int sampleRate) {
        return (int) (duration * sampleRate / 1000 * sampleSize);
    }

    /**
     * Milliseconds that the bytes of buffer cover: 200 bytes of 2-byte samples at 100 samples/s
     * are 1000 ms.
     */
    public static long computeDuration(byte[] buffer, int sampleSize, int sampleRate) {
        return buffer.length * 1000L / ((long) sampleSize * sampleRate);
    }
}
