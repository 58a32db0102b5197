package com.ls.iris.view.waveform;

/**
 * Which waveform a grid cell wants: the row id keys the bitmap cache, the path is the audio file.
 * One instance lives on each cell's waveform view and is updated when the cell is reused.
 */
public class WaveformLoadTask {

    private String id;
    private String path;

    public WaveformLoadTask(String id, String path) {
        this.id = id;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
