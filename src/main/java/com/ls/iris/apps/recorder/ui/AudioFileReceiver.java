package com.ls.iris.apps.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.light.R;

/**
 * After a rename or delete of recordings the player reloads its recording: a new title and file
 * are shown, a deleted one closes the screen. A failure is reported with a toast.
 */
final class AudioFileReceiver extends BroadcastReceiver {
    final PlayerFragment owner;

    AudioFileReceiver(PlayerFragment owner) {
        this.owner = owner;
    }

    IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManagementService.ACTION_AUDIO_FILE_RENAME_COMPLETED);
        intentFilter.addAction(AudioManagementService.ACTION_AUDIO_FILES_DELETE_COMPLETED);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(AudioManagementService.EXTRA_SUCCESS, false)) {
            owner.loadRecording();
        } else if (AudioManagementService.ACTION_AUDIO_FILE_RENAME_COMPLETED.equals(intent.getAction())) {
            Toast.makeText(context, R.string.Rename_failed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.Delete_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
