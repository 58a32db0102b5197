/*
 * Links the recorder fragment to the sound engine service. On connect it stores the binder as the
 * fragment's recording engine and calls connectService; on disconnect it clears the engine.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.RecorderBinder;

final class SoundEngineConnection implements ServiceConnection {

    final RecorderFragment owner;

    SoundEngineConnection(final RecorderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
        // Set before connectService is called, so that call already sees the engine.
        owner.recordingEngine = (RecorderBinder) iBinder;
        owner.connectService();
        LogUtils.debug(RecorderFragment.TAG, "SoundProcessingEngine [CONNECTED]");
    }

    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
        owner.recordingEngine = null;
        LogUtils.debug(RecorderFragment.TAG, "SoundProcessingEngine [DISCONNECTED]");
    }
}
