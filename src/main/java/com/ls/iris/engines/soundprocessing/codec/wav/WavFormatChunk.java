/*
 * Holds the 16-byte PCM format block as little-endian byte arrays ready to write. Byte rate and
 * block align are recomputed whenever sample rate or channels change, and bits per sample stays 16
 * unless a file supplies another value. Reading validates the id and length, keeps the first 16
 * content bytes and skips any extension bytes.
 */
package com.ls.iris.engines.soundprocessing.codec.wav;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

public final class WavFormatChunk extends WavChunk {
    private byte[] audioFormat;
    private byte[] channels;
    private byte[] sampleRate;
    private byte[] byteRate;
    private byte[] blockAlign;
    private byte[] bitsPerSample;

    public WavFormatChunk() {
        super("fmt ");

        audioFormat = new byte[2];
        channels = new byte[2];
        sampleRate = new byte[4];
        byteRate = new byte[4];
        blockAlign = new byte[2];
        bitsPerSample = new byte[2];
        // default values
        writeShortLE((short) 1, audioFormat); // uncompressed
        writeShortLE((short) 2, channels); // stereo
        writeIntLE(44100, sampleRate);
        writeShortLE((short) 16, bitsPerSample);
        // The defaults give a byte rate of 44100 * 2 * 2 = 176400 and a block align of 4.
        updateByteRate();
        updateBlockAlign();
    }

    @Override
    protected int computeContentSize() {
        // Always 16, so a chunk read with extension bytes is written back without them.
        return 16;
    }

    @Override
    protected void readFrom(DataInput store) throws IOException {
        super.readFrom(store);
        if (!getId().equals("fmt ")) {
            throw new IOException("File has bad fmt chunk");
        }

        int size = getSize();
        if (size < 16) {
            throw new IOException("File has bad fmt chunk");
        }

        byte[] buffer = new byte[16];
        store.readFully(buffer, 0, buffer.length);

        // A size-18 chunk leaves 2 bytes to skip; skipBytes may skip fewer, so this loops, and a
        // zero return means the stream ended.
        int remaining = size - buffer.length;
        while (remaining > 0) {
            int skipped = store.skipBytes(remaining);
            if (skipped <= 0) {
                throw new EOFException();
            }
            remaining -= skipped;
        }

        // Fields are re-packed from the buffer as stored; byte rate and block align are taken from
        // the file rather than recomputed.
        writeShortLE((short) (((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff)), audioFormat);
        writeShortLE((short) (((buffer[3] & 0xff) << 8) | (buffer[2] & 0xff)), channels);
        writeIntLE(((buffer[7] & 0xff) << 24) | ((buffer[6] & 0xff) << 16) | ((buffer[5] & 0xff) << 8) | (buffer[4] & 0xff), sampleRate);
        writeIntLE(((buffer[11] & 0xff) << 24) | ((buffer[10] & 0xff) << 16) | ((buffer[9] & 0xff) << 8) | (buffer[8] & 0xff), byteRate);
        writeShortLE((short) (((buffer[13] & 0xff) << 8) | (buffer[12] & 0xff)), blockAlign);
        writeShortLE((short) (((buffer[15] & 0xff) << 8) | (buffer[14] & 0xff)), bitsPerSample);
    }

    @Override
    protected void writeTo(DataOutput store) throws IOException {
        super.writeTo(store);
        store.write(audioFormat);
        store.write(channels);
        store.write(sampleRate);
        store.write(byteRate);
        store.write(blockAlign);
        store.write(bitsPerSample);
    }

    public void setSampleRate(int sampleRate) {
        writeIntLE(sampleRate, this.sampleRate);
        updateByteRate();
        updateBlockAlign();
    }

    public void setChannels(int channels) {
        writeShortLE((short)channels, this.channels);
        updateByteRate();
        updateBlockAlign();
    }

    public int getSampleRate() {
        return readIntLE(sampleRate);
    }

    public int getChannels() {
        return readShortLE(channels);
    }

    public int getAudioFormat() {
        return readShortLE(audioFormat);
    }

    public short getBitsPerSample() {
        return readShortLE(bitsPerSample);
    }

    /**
     * Uses integer division on bits per sample: 48000 Hz mono 16-bit gives 48000 * 1 * 2 = 96000.
     */
    protected void updateByteRate() {
        writeIntLE(getSampleRate() * getChannels() * (getBitsPerSample() / 8), byteRate);
    }

    /**
     * Bytes per sample frame, e.g. 16 / 8 * 2 = 4 for stereo.
     */
    protected void updateBlockAlign() {
        short bitsPerSample = getBitsPerSample();
        int channels = getChannels();
        writeShortLE((short) (bitsPerSample / 8 * channels), blockAlign);
    }
}
