/*
 * Outer RIFF chunk whose four content bytes hold the form type, set to WAVE on construction;
 * reading rejects any file whose id or form type differs.
 */
package com.ls.iris.engines.soundprocessing.codec.wav;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public final class WavRiffChunk extends WavChunk {

    private byte[] format;

    public WavRiffChunk() {
        super("RIFF");
        setFormat("WAVE");
    }

    @Override
    protected int computeContentSize() {
        return 4;
    }

    @Override
    protected void readFrom(DataInput store) throws IOException {
        super.readFrom(store);
        // format length is 4
        store.readFully(format);
        // Both checks run after the form type is read into the four-byte array set up by the
        // constructor.
        if (!getId().equals("RIFF") || !getFormat().equals("WAVE")) {
            throw new IOException("Not a WAV file");
        }
    }

    @Override
    protected void writeTo(DataOutput store) throws IOException {
        super.writeTo(store);
        store.write(format);
    }

    public void setFormat(String format) {
        try {
            // padded or cut to 4 bytes
            this.format = Arrays.copyOf(format.getBytes("US-ASCII"), 4);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String getFormat() {
        // Decodes with the platform default charset, whereas setFormat encodes as US-ASCII.
        return format != null ? new String(format) : null;
    }
}
