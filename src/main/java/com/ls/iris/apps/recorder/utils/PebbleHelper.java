/*
 * Bridges the recorder and a Pebble watch app identified by APP_UUID. RecorderPebbleDataReceiver
 * turns numbered keys in messages from the watch into recording commands and acknowledges every
 * message. ChangeRecorderStateReceiver listens for recording-state broadcasts, keeps a running
 * total of recorded time in static fields, and sends the state code and elapsed seconds back to
 * the watch through sendRecorderState.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.ls.iris.engines.soundprocessing.RecordingState;

import java.util.UUID;

public final class PebbleHelper {

    private static final String TAG = PebbleHelper.class.getSimpleName();

    /**
     * Must match the watch app's UUID: the data receiver filters incoming messages by it, and
     * outgoing data is addressed to it.
     */
    static final UUID APP_UUID = UUID.fromString("04526633-7ac7-41a5-8d9d-dacd0b6ddc49");

    private PebbleHelper() {
    }

    private static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // The lookup throws NameNotFoundException when the package is absent, which maps to
            // false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch(PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static void sendRecorderState(Context context, int status, int recordingTime) {
        PebbleDictionary tupleDict = new PebbleDictionary();
        // The state code is used as the dictionary key with value 0, so the watch tells states
        // apart by which key is present; key 200 carries recorded seconds. Example: RECORDING with
        // 15000 ms already totaled sends key 1 with value 0 and key 200 with value 15.
        tupleDict.addInt32(status, 0);
        tupleDict.addInt32(200, recordingTime);

        PebbleKit.sendDataToPebble(context, APP_UUID, tupleDict);
    }


    static void sendWidgetUpdate(Context context) {
        Intent intent = new Intent("com.ls.iris.apps.recorder.soundprocessing.ACTION_UPDATE_WIDGETS");
        intent.addFlags(0x40000000);
        context.sendBroadcast(intent);
    }

    /**
     * Counts how many of the two recorder packages are installed, so the result is 0, 1 or 2.
     */
    static int countInstalledRecorderApps(Context context) {
        int result = 0;
        if (isPackageInstalled("com.ls.iris.apps.recorder", context)) {
            ++result;
        }
        if (isPackageInstalled("com.ls.iris.apps.recorder.light", context)) {
            ++result;
        }
        return result;
    }

    public static final class RecorderPebbleDataReceiver extends PebbleKit.PebbleDataReceiver {

        public RecorderPebbleDataReceiver() {
            super(APP_UUID);
        }

        @Override
        public void receiveData(Context context, int transactionId, PebbleDictionary data) {
            // Keys are checked independently in a fixed order, so one message holding several keys
            // triggers several commands.
            if (data.contains(1)) {
                RecordingLauncher.addRecordingTag(context, "PEBBLE");
            }
            if (data.contains(2)) {
                // Key 2 starts recording only when exactly one recorder package is installed,
                // whereas key 5 starts it regardless.
                if (countInstalledRecorderApps(context) == 1) {
                    RecordingLauncher.startRecordingNamed(context, "PEBBLE");
                }
            }
            if (data.contains(3)) {
                RecordingLauncher.pauseRecording(context, "PEBBLE");
            }
            if (data.contains(4)) {
                RecordingLauncher.stopRecording(context, "PEBBLE");
            }
            if (data.contains(5)) {
                RecordingLauncher.startRecordingNamed(context, "PEBBLE");
            }
            if (data.contains(100)) {
                PebbleHelper.sendWidgetUpdate(context);
            }

            // Sent after every message, whatever keys it held.
            PebbleKit.sendAckToPebble(context, transactionId);
        }
    }

    public static final class ChangeRecorderStateReceiver extends BroadcastReceiver {

        /**
         * Static so the timers outlive each receiver instance, since a new instance may handle
         * each broadcast. recordingStartMillis is 0 whenever no segment is running.
         */
        private static long recordingStartMillis = 0;
        private static long totalRecordedMillis = 0;

        private void updateTimers(RecordingState state){
            switch(state) {
                case IDLE:
                    recordingStartMillis = 0;
                    totalRecordedMillis = 0;
                    break;
                case PAUSED:
                    // Folds the running segment into the total; a second PAUSED with no running
                    // segment changes nothing.
                    if (recordingStartMillis != 0) {
                        totalRecordedMillis = totalRecordedMillis + (System.currentTimeMillis() - recordingStartMillis);
                        recordingStartMillis = 0;
                    }
                    break;
                case RECORDING:
                    // A repeated RECORDING while a segment runs adds the elapsed time and restarts
                    // the segment. Example: record, pause after 10 s (total 10000), resume, then
                    // another RECORDING 5 s later makes the total 15000.
                    if(recordingStartMillis == 0) {
                        recordingStartMillis = System.currentTimeMillis();
                    } else {
                        totalRecordedMillis = totalRecordedMillis + (System.currentTimeMillis() - recordingStartMillis);
                        recordingStartMillis = System.currentTimeMillis();
                    }
                    break;
            }
        }

        private int toPebbleState(RecordingState state) {
            switch (state) {
                case IDLE:
                    return 3;
                case PAUSED:
                    return 2;
                case RECORDING:
                    return 1;
            }
            // Reached only for a state not listed above; -1 then becomes the key sent to the
            // watch.
            return -1;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra must be present, because a null state throws NullPointerException in the
            // switch.
            RecordingState state = (RecordingState)intent.getSerializableExtra("extra.recording.state");
            int pebbleState = toPebbleState(state);
            updateTimers(state);
            // Sends the total of finished segments only, not the running one; the cast to int
            // applies before dividing, so 15999 ms sends 15.
            sendRecorderState(context, pebbleState, (int)totalRecordedMillis / 1000);
        }
    }

}
