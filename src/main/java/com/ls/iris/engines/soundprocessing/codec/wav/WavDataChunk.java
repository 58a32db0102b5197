package com.ls.iris.engines.soundprocessing.codec.wav;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Main data block
 */
public final class WavDataChunk extends WavChunk {
    /**
     * Set by readFrom and left at the first sample byte for later reads.
     */
    private DataInput store;
    private DataOutput co;
    /**
     * Only writeTo enables writing, so the header must be written before any samples.
     */
    private boolean writing = false;
    private int dataLength = 0;

    public WavDataChunk() {
        super("data");
    }

    @Override
    protected int computeContentSize() {
        return dataLength;
    }

    @Override
    protected void readFrom(DataInput store) throws IOException {
        super.readFrom(store);
        if (!getId().equals("data")) {
            throw new IOException("Unable to get data chunk");
        }
        dataLength = getSize();
        writing = false;
        this.store = store;
    }

    @Override
    protected void writeTo(DataOutput store) throws IOException {
        super.writeTo(store);
        co = store;
        writing = true;
    }

    public void skipBytes(int howMany) throws IOException {
        store.skipBytes(howMany);
    }

    @Override
    public int getContentSize() {
        return dataLength;
    }

    public void write(byte[] samples) throws IOException {
        if (!writing) {
            throw new IllegalStateException();
        }
        dataLength += samples.length;
        co.write(samples);
        // Keeps this chunk's size current; the RIFF size changes only when the header is
        // rewritten.
        updateSizes();
    }

    /**
     * Fills the array with data read from the file.
     * @param samples buffer to fill
     * @return number of read bytes, 0 if the end of the file was reached
     */
    public int read(byte[] samples) throws IOException {
        int count = 0;
        try {
            // Returns the number of bytes read; a tail shorter than the buffer is returned in part.
            while (count < samples.length) {
                samples[count] = store.readByte();
                count++;
            }
            return count;
        } catch (EOFException e) {
            return count;
        }
    }
}
