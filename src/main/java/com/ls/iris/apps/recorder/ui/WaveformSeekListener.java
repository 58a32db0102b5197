package com.ls.iris.apps.recorder.ui;

import com.ls.iris.view.OnSeekListener;
import com.ls.iris.view.WaveformView;

/**
 * A touch on the waveform plays from the touched time; position updates pause while the finger
 * moves so that they don't pull the marker back.
 */
final class WaveformSeekListener implements OnSeekListener {
    final PlayerFragment owner;

    WaveformSeekListener(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSeekStarted(WaveformView view) {
        owner.progressHandler.stopTimer();
    }

    @Override
    public void onValueChanged(WaveformView view, int value, boolean fromUser) {
    }

    @Override
    public void onSeekStopped(WaveformView view) {
        owner.playAt(view.getValue());
        owner.progressHandler.restartTimer();
    }
}
