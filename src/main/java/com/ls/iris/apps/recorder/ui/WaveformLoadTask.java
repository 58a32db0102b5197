package com.ls.iris.apps.recorder.ui;

import android.os.AsyncTask;
import android.view.View;

import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.util.WaveformHelper;

import java.io.File;
import java.io.IOException;

/**
 * Reads the waveform of the player's local file off the main thread and shows it over the
 * recording's whole duration; the loading bar shows meanwhile.
 */
final class WaveformLoadTask extends AsyncTask<File, Void, byte[]> {
    final PlayerFragment owner;
    private final int samples;

    WaveformLoadTask(PlayerFragment owner, int samples) {
        this.owner = owner;
        this.samples = samples;
    }

    @Override
    protected void onPreExecute() {
        owner.loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected byte[] doInBackground(File... files) {
        try {
            return WaveformHelper.getWaveform(files[0], samples);
        } catch (IOException e) {
            LogUtils.logWarning(PlayerFragment.TAG, "Waveform not read: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] waveform) {
        owner.loadingBar.setVisibility(View.INVISIBLE);
        if (waveform != null) {
            // One 16-bit sample a column.
            owner.waveform.setWindow(waveform.length / 2, 2);
            owner.waveform.setSamplesAnimated(waveform, 0, waveform.length, owner.duration);
        }
    }
}
