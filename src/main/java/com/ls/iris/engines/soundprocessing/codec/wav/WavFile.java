/*
 * Reads or writes a PCM WAV file through a WavStructure over a RandomAccessFile. After a factory
 * open(...), open() picks the mode: a missing file is created and given a fresh header, while an
 * existing one is opened read-only and its header is parsed. Each write appends samples and then
 * rewrites the header so the sizes on disk stay current, and close rewrites it once more for
 * written files.
 */
package com.ls.iris.engines.soundprocessing.codec.wav;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Wave-files are stored in "resource interchange file format" (RIFF) and in
 * little-endian.
 */
public class WavFile {
    private File file;
    private WavStructure structure;
    private RandomAccessFile raf;
    private boolean readOnly;
    private Object lock = new Object();

    protected WavFile(File file) {
        this.file = file;
        structure = new WavStructure();
    }

    /**
     * Sample rate and channel count reach the file only when it is created; opening an existing
     * file replaces them with the parsed header.
     */
    protected WavFile(File file, int sampleRate, int channels) {
        this.file = file;
        structure = new WavStructure();
        structure.setChannels(channels);
        structure.setSampleRate(sampleRate);
    }

    public static WavFile open(File file) {
        return new WavFile(file);
    }

    public static WavFile open(File file, int sampleRate, int channels) {
        return new WavFile(file, sampleRate, channels);
    }

    public void open() throws IOException {
        if (!file.exists()) {
            file.createNewFile();
            readOnly = false;
            raf = new RandomAccessFile(file, "rw");
            structure.write(raf);
        } else {
            readOnly = true;
            raf = new RandomAccessFile(file, "r");
            structure.read(raf);
        }
    }

    public void skip(int howMany) throws IOException {
        structure.getDataChunk().skipBytes(howMany);
    }

    /**
     * Valid only after open() created the file; for a parsed file the data chunk is in read mode
     * and write throws IllegalStateException.
     */
    public void write(byte[] samples) throws IOException {
        synchronized (lock) {
            structure.writeData(samples);
            structure.write(raf);
        }
    }

    public int read(byte[] samples) throws IOException {
        return structure.readData(samples);
    }

    public void close() throws IOException {
        synchronized (lock) {
            if (raf != null) {
                if (!readOnly) {
                    structure.write(raf);
                }
                raf.close();
            }
        }
    }

    public int getDataSize() {
        return structure.getDataSize();
    }

    public int getChannels() {
        return structure.getChannels();
    }

    public int getBitsPerSample() {
        return structure.getBitsPerSample();
    }
}
