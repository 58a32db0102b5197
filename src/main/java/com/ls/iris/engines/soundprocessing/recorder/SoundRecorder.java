/*
 * Base for recorders that take raw sound chunks and write them to a file. Callers call start once,
 * then write for each chunk, then close, and being Closeable lets them use try-with-resources.
 */
package com.ls.iris.engines.soundprocessing.recorder;

import android.content.Context;

import com.ls.iris.engines.soundprocessing.SoundConfig;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public abstract class SoundRecorder implements Closeable {

    private final Context context;

    /**
     * Picks the concrete recorder for the format and passes the same output file and config to it.
     */
    public static SoundRecorder create(Context context, File output, RecordFormat format, SoundConfig config) {

        SoundRecorder recorder;

        // Only PCM and AAC have recorders, so MP3 reaches the default branch and throws
        // IllegalArgumentException even though RecordFormat lists it.
        switch (format) {
            case PCM:
                recorder = new PcmMediaRecorder(context, output, config);
                break;
            case AAC:
                recorder = new AacMediaRecorder(context, output, config);
                break;

            default:
                throw new IllegalArgumentException("Format " + format.name() + " not supported");
        }

        return recorder;
    }

    protected SoundRecorder(Context context) {
        this.context = context;
    }

    /**
     * Call this when recording starts.
     */
    public abstract void start() throws IOException;

    /**
     * Call this when incoming data arrives.
     * @param src Source chunk.
     */
    public abstract void write(byte[] src) throws IOException;

    /**
     * Call this when recording stops.
     */
    @Override
    public abstract void close() throws IOException;
}
