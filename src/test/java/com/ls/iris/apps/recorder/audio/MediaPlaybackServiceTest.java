/*
 * Robolectric tests drive MediaPlaybackService through its static helpers and its PlaybackBinder,
 * and check the playback states it broadcasts locally. setUp registers two local receivers that
 * collect every state and every data-source failure into lists, then creates the service and
 * empties the started-service queue. Each helper call is followed by deliverStartedService, which
 * passes the queued intent to onStartCommand. A play call also needs awaitState, because playback
 * starts on the service's own thread. ShadowMediaPlayer is given media info or an exception for a
 * data source before that source is played.
 */
package com.ls.iris.apps.recorder.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ls.iris.common.audio.PlaybackBinder;
import com.ls.iris.common.audio.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    /**
     * The shadow media info is registered for a data source built from this Uri, and the played
     * Uri must match it for the lookup to succeed.
     */
    private static final Uri RECORDING = Uri.parse("file:///sdcard/Recordings/Memo.m4a");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast PlaybackState, in arrival order; tests compare whole sequences, so the list
     * is cleared before a fresh sequence is checked.
     */
    private final List<PlaybackState> states = new ArrayList<>();
    /**
     * Each failure intent received; as soon as the list is not empty, awaitState stops waiting.
     */
    private final List<Intent> failures = new ArrayList<>();
    private ServiceController<MediaPlaybackService> controller;
    /**
     * Incremented on each delivery, so successive startCommand calls get ids 1, 2, 3 and so on.
     */
    private int startId;

    @Before
    public void setUp() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add((PlaybackState) intent.getSerializableExtra("EXTRA_PLAYBACK_STATE"));
            }
        }, new IntentFilter("com.ls.iris.common.audio.ACTION_STATE_CHANGED"));
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures.add(intent);
            }
        }, new IntentFilter("com.ls.iris.common.audio.ACTION_SET_DATA_SOURCE_FAILED"));
        controller = Robolectric.buildService(MediaPlaybackService.class).create();
        // With the queue emptied here, the next intent read is the one a helper sent after setUp.
        shadowOf(app).clearStartedServices();
    }

    /** Hands the intent that a static helper sent to the service, as the system would. */
    private void deliverStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // onStartCommand runs on the main thread, and the looper is then idled so that broadcasts
        // it queued reach the receivers before the test asserts.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Play runs on the service's own thread: wait for its broadcast on the main looper. */
    private void awaitState(PlaybackState state) throws InterruptedException {
        // Polls at most 3000 times at 10 ms each, about 30 seconds. It stops early on the awaited
        // state or on any failure, and it never asserts, so the caller checks the outcome.
        for (int i = 0; i < 3000 && !states.contains(state) && failures.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playsSeeksPausesResumesAndCompletes() throws Exception {
        // MediaInfo(10000, 0) gives a 10000 ms recording with no preparation delay; from position
        // 4000, an idleFor of 6000 ms later reaches its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RECORDING, null),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Calling onBind directly yields the binder without a ServiceConnection; the test uses it
        // to query state and to seek.
        PlaybackBinder binder = (PlaybackBinder) controller.get().onBind(new Intent(app, MediaPlaybackService.class));

        MediaPlaybackService.play(app, RECORDING, null);
        deliverStartedService();
        awaitState(PlaybackState.STARTED);
        // A first play goes through PREPARING and PREPARED before STARTED.
        assertEquals(List.of(PlaybackState.PREPARING, PlaybackState.PREPARED, PlaybackState.STARTED), states);
        assertTrue(binder.isPlaying());
        assertEquals(RECORDING, binder.getUri());

        binder.seek(4000);
        // Idling lets the seek finish on the main looper before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, binder.getPosition());

        MediaPlaybackService.pause(app);
        deliverStartedService();
        // No wait is used here: the test relies on PAUSED being broadcast by the time delivery and
        // idling return.
        assertEquals(PlaybackState.PAUSED, states.get(states.size() - 1));
        assertFalse(binder.isPlaying());

        // The foreground notification follows the state: "paused" now.
        MediaPlaybackService.startForegroundAction(app,
                PendingIntent.getActivity(app, 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
        deliverStartedService();
        // The title is read from the last notification passed to startForeground.
        assertEquals("Playback is paused",
                shadowOf(shadowOf(controller.get()).getLastForegroundNotification()).getContentTitle());

        // Playing the loaded recording again resumes where it stood.
        states.clear();
        MediaPlaybackService.play(app, RECORDING, null);
        deliverStartedService();
        awaitState(PlaybackState.STARTED);
        // Playing the same Uri again broadcasts only STARTED, with no new preparation, and keeps
        // position 4000.
        assertEquals(List.of(PlaybackState.STARTED), states);
        assertEquals(4000, binder.getPosition());

        // Advancing the shadow clock by 6000 ms from 4000 reaches the 10000 ms end, so completion
        // fires and STOPPED is the last state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(PlaybackState.STOPPED, states.get(states.size() - 1));
        assertEquals("Playback completed", ShadowToast.getTextOfLatestToast());
        assertFalse(binder.isPlaying());
    }

    @Test
    public void aSourceThatCannotBeOpenedIsReportedWithItsException() throws Exception {
        Uri missing = Uri.parse("file:///sdcard/Recordings/Missing.m4a");
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, missing, null),
                new java.io.IOException("no such file"));

        MediaPlaybackService.play(app, missing, null);
        deliverStartedService();
        // The wait ends as soon as the failure broadcast arrives, not after the full timeout.
        awaitState(PlaybackState.STARTED);

        assertEquals(1, failures.size());
        // The failure intent carries the thrown exception itself, so its message is the one
        // registered with the shadow above.
        Exception exception = (Exception) failures.get(0).getSerializableExtra("EXTRA_EXCEPTION");
        assertEquals("no such file", exception.getMessage());
        assertFalse(states.contains(PlaybackState.STARTED));
    }
}
