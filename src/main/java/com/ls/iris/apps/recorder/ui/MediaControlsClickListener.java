/*
 * Sends the player screen's clicks, by view id, to PlayerFragment methods. The play button chooses
 * pause, resume or play from its current state. Rewind and forward seek by a fixed step, clamped
 * to the recording's bounds.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;

import com.ls.iris.apps.recorder.light.R;

/**
 * The player's buttons: play/pause/resume by the button's state, add a tag, and 5 s back or ahead.
 */
final class MediaControlsClickListener implements View.OnClickListener {
    /**
     * Seek step, in the same units as the waveform position and the fragment's duration.
     */
    private static final int STEP_MILLIS = 5000;

    final PlayerFragment owner;

    MediaControlsClickListener(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_player_mediabutton_play:
                switch (owner.playButton.getState()) {
                    case RUNNING:
                        owner.pausePlayback();
                        break;
                    case PAUSED:
                        owner.resume();
                        break;
                    // Any state other than running or paused starts playback anew through play().
                    default:
                        owner.play();
                        break;
                }
                break;
            case R.id.fragment_player_button_tag_add:
                owner.onTagAddClicked(v);
                break;
            case R.id.fragment_player_imagebutton_rewind:
                // Clamped at zero: from a position of 3000 this seeks to 0, not -2000.
                owner.playAt(Math.max(0, owner.waveform.getValue() - STEP_MILLIS));
                break;
            case R.id.fragment_player_imagebutton_forward:
                // Clamped at the duration: with a duration of 60000 and a position of 58000 this
                // seeks to 60000.
                owner.playAt(Math.min(owner.duration, owner.waveform.getValue() + STEP_MILLIS));
                break;
            default:
                break;
        }
    }
}
