/*
 * Builds the standard three-chunk WAV layout: a RIFF chunk holding a fmt chunk at offset 12 and a
 * data chunk at offset 36, so samples start at byte 44. Format settings go to the fmt chunk,
 * sample bytes to the data chunk, and header reads and writes to the RIFF chunk.
 */
package com.ls.iris.engines.soundprocessing.codec.wav;

import com.ls.iris.common.util.LogUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;

public class WavStructure {
    private WavRiffChunk riff;
    private WavFormatChunk format;
    private WavDataChunk data;

    private static final String TAG = LogUtils.getTag(WavStructure.class);

    public WavStructure() {
        riff = new WavRiffChunk();
        format = new WavFormatChunk();
        data = new WavDataChunk();
        // add sub chunks
        riff.addChild(format);
        // fmt must be added before data, because addChild order sets both the offsets and the
        // sequential read and write order.
        riff.addChild(data);
    }

    public int getChannels() {
        return format.getChannels();
    }

    public void setSampleRate(int rate) {
        format.setSampleRate(rate);
    }

    public void write(RandomAccessFile store) throws IOException {
        riff.write(store);
        // make sure that new data will go to the end of file
        store.seek(store.length());
    }

    public void writeData(byte[] samples) throws IOException {
        data.write(samples);
    }

    /**
     * Byte count of sample data, not a frame count.
     */
    public int getDataSize() {
        return data.getContentSize();
    }

    public void read(RandomAccessFile store) throws IOException {
        riff.read(store);
        // Only uncompressed PCM, format 1, is accepted.
        if (format.getAudioFormat() != 1) {
            throw new IOException("Format not supported");
        }
        LogUtils.info(TAG, MessageFormat.format("Wav file format: {0}, " +
                "channels: {1}, sample rate: {2}, bits per sample: {3}, data size: {4}",
                format.getAudioFormat(), format.getChannels(), format.getSampleRate(), format.getBitsPerSample(), data.getSize()));
    }

    public int readData(final byte[] samples) throws IOException {
        return data.read(samples);
    }

    public void setChannels(int channels) {
        format.setChannels(channels);
    }

    public int getBitsPerSample() {
        return format.getBitsPerSample();
    }

    public WavDataChunk getDataChunk() {
        return data;
    }
}
