package com.ls.iris.apps.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ls.iris.common.audio.PlaybackState;

/**
 * Follows the playback service's state broadcasts and sets the player's controls to match.
 */
final class PlaybackStateReceiver extends BroadcastReceiver {
    final PlayerFragment owner;

    PlaybackStateReceiver(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PlaybackState state = (PlaybackState) intent.getSerializableExtra("EXTRA_PLAYBACK_STATE");
        if (state == null) {
            return;
        }
        owner.playerState = state;
        switch (state) {
            case PREPARING:
                owner.disableUi();
                break;
            case STARTED:
                owner.enableUi();
                break;
            case PAUSED:
                owner.onPlaybackPaused();
                break;
            case STOPPED:
                // Also sent when the service drops one source for another; PREPARING follows then.
                owner.onPlaybackCompleted();
                owner.resetUi();
                owner.showInitialState();
                break;
            case IDLE:
                owner.resetUi();
                break;
            default:
                break;
        }
    }
}
