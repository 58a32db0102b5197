/*
 * Records PCM chunks into an AAC file through native code: start prepares the file and opens the
 * native encoder, write passes chunks on, and close finishes the file. The recording flag drops
 * writes made before start or after close, and it lets close reach native code only once per
 * start.
 */
package com.ls.iris.engines.soundprocessing.recorder;

import android.content.Context;
import android.media.AudioFormat;

import com.ls.iris.engines.soundprocessing.AacSoundConfig;
import com.ls.iris.engines.soundprocessing.SoundConfig;

import java.io.File;
import java.io.IOException;

public class AacMediaRecorder extends SoundRecorder {

    static {
        System.loadLibrary("avutil-52");
        System.loadLibrary("avcodec-55");
        System.loadLibrary("avformat-55");
        System.loadLibrary("SoundProcessingEngine");
    }

    private final File outputFile;
    private final SoundConfig config;

    public AacMediaRecorder(Context context, File outputFile, SoundConfig config) {
        super(context);
        this.outputFile = outputFile;
        this.config = config;
    }

    private native void openNative(String filePath, int bitrate, int samplingRate, int channels);

    private native void appendNative(byte[] src);

    private native void closeNative();

    @Override
    public void start() throws IOException {

        // A path that exists but is not a regular file, such as a directory, is deleted first so
        // that a file can be created in its place.
        if (outputFile.exists() && !outputFile.isFile()) {
            outputFile.delete();
        }

        if (!outputFile.exists()) {
            outputFile.createNewFile();
        }

        int sampleRate  = config.getSampleRate();
        int channels    = config.getChannelCount();
        int sampleSize  = config.getEncoding() == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
        // Only AacSoundConfig carries a bitrate, so any other config gets 128000 bits per second.
        int bitrate     = (config instanceof AacSoundConfig) ?
                ((AacSoundConfig) config).getBitrate() : 128000;

        openNative(outputFile.getAbsolutePath(), bitrate, sampleRate, channels);

        recording = true;
    }

    @Override
    public void write(byte[] src) {
        if (recording) {
            appendNative(src);
        }
    }

    @Override
    public void close() {
        if (recording) {
            closeNative();
            recording = false;
        }
    }

    private boolean recording;
}
