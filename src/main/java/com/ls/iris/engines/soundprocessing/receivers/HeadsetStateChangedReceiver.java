package com.ls.iris.engines.soundprocessing.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A BroadcastReceiver listening for {@link Intent#ACTION_HEADSET_PLUG} and reporting whether a headset
 * (with or without microphone) was plugged in or unplugged.
 */
public final class HeadsetStateChangedReceiver extends BroadcastReceiver {

    private final BluetoothListener listener;

    /**
     * The listener is called on every headset plug broadcast, so a null listener throws on the
     * first one.
     */
    public HeadsetStateChangedReceiver(BluetoothListener listener) {
        this.listener = listener;
    }

    public static IntentFilter createIntentFilter() {
        // Listens to changes in the audio plug state
        return new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored. A missing "state" or "microphone" extra reads as 0, so it
        // counts as unplugged or as having no microphone.
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // check if the headset is micro-less or mike-ed
            boolean isPlugged = intent.getIntExtra("state", 0) == 1;
            boolean isMiked = intent.getIntExtra("microphone", 0) == 1;
            if (isPlugged) {
                this.listener.onHeadsetConnected(isMiked);
            } else {
                this.listener.onHeadsetDisconnected();
            }
        }
    }
}
