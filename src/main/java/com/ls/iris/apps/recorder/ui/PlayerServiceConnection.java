package com.ls.iris.apps.recorder.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ls.iris.common.audio.PlaybackBinder;

/**
 * Hands the playback service's binder to the player, which polls it for the play position.
 */
final class PlayerServiceConnection implements ServiceConnection {
    final PlayerFragment owner;

    PlayerServiceConnection(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.progressListener = (PlaybackBinder) service;
        owner.progressHandler.restartTimer();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.progressListener = null;
    }
}
