/*
 * Tests how PebbleHelper links the recorder with a Pebble watch app under Robolectric. Watch
 * messages are simulated by broadcasting the companion app's RECEIVE intent with a
 * PebbleDictionary as JSON. Each integer key should start SoundProcessingServiceLite with one
 * recorder action, and every message is acknowledged with an ACK broadcast that carries its
 * transaction id. In the other direction, recording-state intents fed to
 * ChangeRecorderStateReceiver must produce SEND broadcasts whose dictionary holds the state key
 * and the elapsed seconds. Started services and sent broadcasts are read back from the application
 * shadow.
 */
package com.ls.iris.apps.recorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.ls.iris.apps.recorder.audio.SoundProcessingServiceLite;
import com.ls.iris.engines.soundprocessing.RecordingState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PebbleHelperTest {

    private static final String ENGINE = "com.ls.iris.engines.soundprocessing.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so watchSends reads the intent caused by its own message rather than
     * one queued when the application started.
     */
    @Before
    public void dropServicesTheStartStarted() {
        while (shadowOf(app).getNextStartedService() != null) {
            // the app's start scans the recording folders
        }
    }

    /** A message from the watch, as its companion app broadcasts it. */
    private String watchSends(int key, int transactionId) {
        // Only the key varies between commands; every message carries the value 1.
        PebbleDictionary dict = new PebbleDictionary();
        dict.addInt32(key, 1);
        app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE")
                .putExtra("uuid", PebbleHelper.APP_UUID)
                .putExtra("transaction_id", transactionId)
                .putExtra("msg_data", dict.toJsonString()));
        // The broadcast is delivered through the main looper. Idling it lets the receiver run
        // before the started service is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SoundProcessingServiceLite.class.getName(), started.getComponent().getClassName());
        assertEquals("PEBBLE", started.getStringExtra("extra.statistics.source"));
        return started.getAction();
    }

    /**
     * Returns the most recent broadcast with the given action, or null if none was sent. The loop
     * keeps overwriting last, so the final match wins.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * Reads key 200, the seconds value. It gives -1 when the key is absent, so a missing value
     * fails the >= 1 check instead of throwing on unboxing.
     */
    private static long seconds(PebbleDictionary dict) {
        Long value = dict.getInteger(200);
        return value == null ? -1 : value;
    }

    @Test
    public void watchKeysDriveTheRecorderAndEachMessageIsAcknowledged() {
        // Keys checked here are 5 start, 1 add tag, 3 pause and 4 stop. The ack is checked for
        // transaction 7 after the first message and 10 after the last.
        assertEquals(ENGINE + "ACTION_RECORDING_START", watchSends(5, 7));
        assertEquals(7, lastBroadcast(Constants.INTENT_APP_ACK).getIntExtra("transaction_id", 0));
        assertEquals(ENGINE + "ACTION_RECORDING_ADD_TAG", watchSends(1, 8));
        assertEquals(ENGINE + "ACTION_RECORDING_PAUSE", watchSends(3, 9));
        assertEquals(ENGINE + "ACTION_RECORDING_STOP", watchSends(4, 10));
        assertEquals(10, lastBroadcast(Constants.INTENT_APP_ACK).getIntExtra("transaction_id", 0));
    }

    @Test
    public void startFromTheWatchOnlyWhenThisIsTheOneRecorderInstalled() {
        // Key 2 also starts recording, but only while no other recorder package is installed. Once
        // com.ls.iris.apps.recorder is added, the same key starts nothing, yet the message is
        // still acknowledged with transaction 3.
        assertEquals(ENGINE + "ACTION_RECORDING_START", watchSends(2, 2));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.ls.iris.apps.recorder";
        shadowOf(app.getPackageManager()).installPackage(other);
        PebbleDictionary dict = new PebbleDictionary();
        dict.addInt32(2, 1);
        // Called directly rather than through a broadcast, so no looper idle is needed before the
        // checks.
        new PebbleHelper.RecorderPebbleDataReceiver().receiveData(app, 3, dict);
        assertNull("both installed: neither starts", shadowOf(app).getNextStartedService());
        assertEquals(3, lastBroadcast(Constants.INTENT_APP_ACK).getIntExtra("transaction_id", 0));
    }

    @Test
    public void recorderStateChangesReachTheWatch() throws Exception {
        PebbleHelper.ChangeRecorderStateReceiver receiver = new PebbleHelper.ChangeRecorderStateReceiver();
        String action = "com.ls.iris.apps.recorder.light.ACTION_RECORDING_STATE_CHANGED";
        receiver.onReceive(app, new Intent(action).putExtra("extra.recording.state", RecordingState.RECORDING));
        // Waiting just over a second before pausing lets the recorded time reach at least one
        // second, which the seconds check relies on.
        Thread.sleep(1100);
        receiver.onReceive(app, new Intent(action).putExtra("extra.recording.state", RecordingState.PAUSED));
        Intent sent = lastBroadcast(Constants.INTENT_APP_SEND);
        assertEquals(PebbleHelper.APP_UUID, sent.getSerializableExtra("uuid"));
        PebbleDictionary dict = PebbleDictionary.fromJson(sent.getStringExtra("msg_data"));
        assertTrue("paused is state 2", dict.contains(2));
        assertTrue("a second recorded", seconds(dict) >= 1);
        // The idle message is read as the very last broadcast of any action, so nothing else may
        // be broadcast after it.
        receiver.onReceive(app, new Intent(action).putExtra("extra.recording.state", RecordingState.IDLE));
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        PebbleDictionary idle = PebbleDictionary.fromJson(all.get(all.size() - 1).getStringExtra("msg_data"));
        assertTrue("idle is state 3", idle.contains(3));
    }
}
