/*
 * Models one RIFF chunk: a four-byte ASCII id, a little-endian four-byte size and chunk-specific
 * content, with child chunks laid out directly after the parent's content. Subclasses supply the
 * content length through computeContentSize and the content bytes through readFrom and writeTo,
 * and updateSizes turns these into the stored size. read and write seek to this chunk's offset
 * once, then process the header and each child in insertion order without seeking again. Children
 * must therefore be contiguous and added in file order.
 */
package com.ls.iris.engines.soundprocessing.codec.wav;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base chunk class
 */
public abstract class WavChunk {
    private byte[] chunkId;
    private byte[] sizeBytes = new byte[4]; // chunk size as stored in the header (content and sub-chunks, without this chunk's header)
    private int contentSize; // size of the chunk data (without subchunk sizes, without headers)
    private List<WavChunk> subChunks = new ArrayList<>();
    private long offset; // offset of the chunk header in the file

    public WavChunk(String id) {
        setId(id);
        updateSizes();
    }

    /**
     * Assembles four bytes low byte first; for {36, 0, 0, 0} it gives 36.
     */
    protected static int readIntLE(byte[] data) {
        return ((data[0] & 0xff)) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) << 16)
                + ((data[3] & 0xff) << 24);
    }

    protected static void writeIntLE(int value, byte[] buf) {
        buf[0] = (byte) (value & 0xff);
        buf[1] = (byte) (value >> 8 & 0xff);
        buf[2] = (byte) (value >> 16 & 0xff);
        buf[3] = (byte) (value >> 24 & 0xff);
    }

    protected static void writeShortLE(short value, byte[] buf) {
        buf[0] = (byte) (value & 0xff);
        buf[1] = (byte) (value >>> 8 & 0xff);
    }

    protected static short readShortLE(byte[] data) {
        return (short) ((data[0] & 0xff) + ((data[1] & 0xff) << 8));
    }

    public String getId() throws UnsupportedEncodingException {
        return new String(chunkId, "US-ASCII");
    }

    /**
     * Pads with zero bytes or truncates, so the id is always exactly four bytes long.
     */
    public void setId(String ChunkID) {
        try {
            chunkId = Arrays.copyOf(ChunkID.getBytes("US-ASCII"), 4);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    protected abstract int computeContentSize();

    protected int getContentSize() {
        return contentSize;
    }

    protected void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * The child's offset is this chunk's header plus content plus every earlier child's header and
     * content: under a 4-byte RIFF content the first child lands at 4 + 8 = 12, and a second one
     * after a 16-byte child lands at 12 + 16 + 8 = 36.
     */
    public void addChild(WavChunk chunk) {
        int offset = contentSize + 8;
        for (int i = 0; i < subChunks.size(); i++) {
            offset += subChunks.get(i).getContentSize() + 8;
        }
        subChunks.add(chunk);
        updateSizes();
        chunk.setOffset(offset);
    }

    /**
     * Subclasses call this first, then read their own content from the same stream position.
     */
    protected void readFrom(DataInput store) throws IOException {
        chunkId = new byte[4];
        store.readFully(chunkId);

        byte[] buf = new byte[sizeBytes.length];
        store.readFully(buf);
        writeIntLE((((buf[3] & 0xff) << 24) | ((buf[2] & 0xff) << 16) | ((buf[1] & 0xff) << 8) | ((buf[0] & 0xff))), sizeBytes);
    }

    protected void writeTo(DataOutput store) throws IOException {
        store.write(chunkId);
        store.write(sizeBytes);
    }


    /**
     * The subchunks should be filled before write method.
     *
     * @param sourceFile file to write
     */
    public void write(RandomAccessFile sourceFile) throws IOException {
        // Refreshes this chunk's size from the children's stored sizes before writing, but does
        // not refresh the children themselves.
        updateSizes();
        sourceFile.seek(offset);
        writeTo(sourceFile);
        for (int i = 0; i < subChunks.size(); i++) {
            subChunks.get(i).writeTo(sourceFile);
        }
    }

    public final int getSize() {
        return readIntLE(sizeBytes);
    }

    public void read(RandomAccessFile sourceFile) throws IOException {
        updateSizes();
        sourceFile.seek(offset);
        readFrom(sourceFile);
        for (int i = 0; i < subChunks.size(); i++) {
            subChunks.get(i).readFrom(sourceFile);
        }
    }

    protected int getTotalSize() {
        if (subChunks.size() >= 1) {
            return contentSize + (subChunks.size() * 8);
        } else {
            return contentSize;
        }
    }

    /**
     * Stored size = content + one 8-byte header per child + each child's stored size; for RIFF
     * with a 16-byte fmt and N data bytes that is 4 + 16 + 16 + N = 36 + N.
     */
    protected void updateSizes() {
        contentSize = computeContentSize();
        int endOffset = getTotalSize();
        for (int i = 0; i < subChunks.size(); i++) {
            endOffset += subChunks.get(i).getSize();
        }
        writeIntLE(endOffset, sizeBytes);
    }
}
