/*
 * Writes PCM chunks to a WAV file: start creates and opens a WavFile using the config's sample
 * rate and channel count, write forwards each chunk, and close closes the file.
 */
package com.ls.iris.engines.soundprocessing.recorder;

import android.content.Context;

import com.ls.iris.engines.soundprocessing.SoundConfig;
import com.ls.iris.engines.soundprocessing.codec.wav.WavFile;

import java.io.File;
import java.io.IOException;

public final class PcmMediaRecorder extends SoundRecorder {

    private final File outputFile;
    private final SoundConfig config;

    private WavFile encoder;

    /**
     * Package-private, so instances come from SoundRecorder.create.
     */
    PcmMediaRecorder(Context context, File outputFile, SoundConfig config) {
        super(context);
        this.outputFile = outputFile;
        this.config = config;
    }

    @Override
    public void start() throws IOException {

        encoder = WavFile.open(outputFile, config.getSampleRate(), config.getChannelCount());
        encoder.open();
    }

    @Override
    public void write(byte[] src) throws IOException {

        // Calling write before start fails here with IllegalStateException instead of reaching a
        // null encoder.
        if (encoder == null) {
            throw new IllegalStateException("MediaRecorder should be opened first");
        }

        encoder.write(src);
    }

    @Override
    public void close() throws IOException {

        if (encoder != null) encoder.close();
    }
}
