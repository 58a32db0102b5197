/*
 * Receives the audio-file-added broadcast for a recorder fragment. It applies the fragment's
 * pending recording parameters once, clears them, and then asks the fragment's listener to
 * refresh.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class AudioFileAddedReceiver extends BroadcastReceiver {

    final RecorderFragment owner;
    /**
     * Matches only the action that onReceive checks, so registering with it delivers just those
     * intents.
     */
    final IntentFilter filter = new IntentFilter("com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILE_ADDED");

    AudioFileAddedReceiver(final RecorderFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ("com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILE_ADDED".equals(intent.getAction())) {
            if (owner.pendingRecording != null) {
                owner.changeRecordParams(owner.pendingRecording);
                // Cleared so a later broadcast can't apply the same parameters twice.
                owner.pendingRecording = null;
            }
            if (owner.listener != null) {
                owner.listener.onRefresh();
            }
        }
    }
}
