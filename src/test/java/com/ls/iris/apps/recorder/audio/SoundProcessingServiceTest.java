/*
 * Robolectric tests of SoundProcessingServiceLite cover recording, pausing, tagging, discarding,
 * notification actions, audio focus, a full disk and a locked microphone, plus direct checks of
 * WavFile, AutoGainFilter and ProfileCache. The shadow AudioRecord is replaced by a synthetic
 * microphone: a 440 Hz sine at amplitude 8000, read at eight times real time. It counts the
 * samples it hands out in a static field, so tests can wait for a given amount of audio, and it
 * hands out nothing while locked. Requests reach the service either as intents queued by
 * RecordingLauncher and passed on by deliver, or directly through send. The current state comes
 * from the last recording-state broadcast, and a finished file from the ACTION_AUDIO_FILE_ADD
 * intent queued for AudioManagementService. Because the engine works on its own threads, most
 * waits poll with await while idling the main looper.
 */
package com.ls.iris.apps.recorder.audio;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.calveria.stub.BastionServer;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.utils.PromoCallback;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.apps.recorder.utils.PromoHelperTest;
import com.ls.iris.apps.recorder.utils.RecordingLauncher;
import com.ls.iris.engines.soundprocessing.EngineCallback;
import com.ls.iris.engines.soundprocessing.EngineState;
import com.ls.iris.engines.soundprocessing.RecorderBinder;
import com.ls.iris.engines.soundprocessing.RecordingState;
import com.ls.iris.engines.soundprocessing.SoundConfig;
import com.ls.iris.engines.soundprocessing.StopReason;
import com.ls.iris.engines.soundprocessing.codec.wav.WavFile;
import com.ls.iris.engines.soundprocessing.filter.AutoGainFilter;
import com.ls.iris.engines.soundprocessing.profiles.ProfileCache;
import com.ls.iris.engines.soundprocessing.recorder.storage.RecordingFile;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;
import com.ls.iris.engines.soundprocessing.util.WaveformHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundProcessingServiceTest {

    /**
     * The prefix for the engine's actions, joined to a suffix in send and in the time-report
     * filter.
     */
    private static final String ENGINE = "com.ls.iris.engines.soundprocessing.";

    /** Frames the microphone has handed out; a locked one hands out none. */
    private static volatile long frames;
    private static volatile boolean locked;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundProcessingServiceLite> controller;
    private SoundProcessingServiceLite service;

    @Before
    public void setUp() throws Exception {
        // Promo state is reset before each test, since one test below marks a feature as owned.
        PromoHelperTest.resetSingletons();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = Environment.getExternalStorageDirectory();
        // Registers 100000 blocks, all free and available, for the storage directory, so space
        // checks see plenty of room; the full-disk test re-registers it with only 1000 free.
        ShadowStatFs.registerStats(external, 100000, 100000, 100000);
        // this test's storage is mounted: the app's storage receiver takes it as the volume
        new com.ls.iris.common.Environment.ExternalStorageStateReceiver()
                .onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(external)));
        frames = 0;
        locked = false;
        // A 440 Hz tone at eight times real time: a steady microphone that the test can count.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                int rate = record.getSampleRate();
                try {
                    // Sleeps an eighth of the real time that size bytes of 16-bit audio take at
                    // this rate. For example, 4096 bytes at 44100 Hz is 2048 samples, 46 ms in
                    // real time and 5 ms here. An interrupt makes the read return 0.
                    Thread.sleep(size / 2 * 1000L / rate / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                // A locked read returns 0 bytes after the sleep, so frames stops growing.
                if (locked) {
                    return 0;
                }
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Samples are written at absolute byte offsets in little-endian order; frames
                // advances with each one, so the sine's phase carries on from one read to the
                // next.
                for (int i = 0; i + 1 < size; i += 2) {
                    buffer.putShort(i, (short) (8000 * Math.sin(2 * Math.PI * 440 * frames++ / rate)));
                }
                return size;
            }
        });
        controller = Robolectric.buildService(SoundProcessingServiceLite.class).create();
        service = controller.get();
        // Reset before the receiver is registered, so a wait on recorded seconds never sees a
        // value from an earlier test.
        recorded = 0;
        // Collects the engine's elapsed-time reports into recorded; tearDown removes this
        // receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(timeReports, new IntentFilter(ENGINE + "ACTION_RECORDING_TIME_CHANGED"));
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(timeReports);
    }

    /** The whole seconds written to the recording, as the engine last reported them. */
    private volatile int recorded;
    private final BroadcastReceiver timeReports = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A report without the extra reads as 0.
            recorded = intent.getIntExtra("extra.recording.time.elapsed", 0);
        }
    };

    /** Hands the intent the app has just sent to the service (launcher, notification action). */
    private void deliver() {
        Intent intent;
        // Skips queued starts for other services until it finds one for
        // SoundProcessingServiceLite, so the caller must have made the launcher queue one.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!SoundProcessingServiceLite.class.getName().equals(intent.getComponent().getClassName()));
        // Every delivery uses start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void send(String action) {
        // Bypasses the launcher: builds the prefixed action intent and runs it straight through
        // onStartCommand.
        controller.withIntent(SoundProcessingService.actionIntent(app, ENGINE + action)).startCommand(0, 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each condition gets 30 seconds of wall time. The main looper is idled before every check
        // so the service's posted work and broadcasts are handled, and the test fails with "timed
        // out" when the time runs out.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private RecordingState state() {
        RecordingState state = null;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // the service's threads add to it meanwhile
        synchronized (sent) {
            // Keeps the last matching broadcast, so the result is the newest state, or null before
            // any was sent.
            for (Intent intent : sent) {
                if ("com.ls.iris.apps.recorder.light.ACTION_RECORDING_STATE_CHANGED".equals(intent.getAction())) {
                    state = (RecordingState) intent.getSerializableExtra("extra.recording.state");
                }
            }
        }
        return state;
    }

    private void awaitState(RecordingState expected) throws InterruptedException {
        await(() -> state() == expected);
    }

    /** Lets the microphone hand out the given seconds of audio at the given rate. */
    private static void listen(double seconds, int rate) throws InterruptedException {
        // The target is counted from the current total, for example 2 seconds at 44100 Hz means
        // 88200 more samples.
        long until = frames + (long) (seconds * rate);
        await(() -> frames >= until);
    }

    /** Waits until the engine reports the given whole seconds written to the recording. */
    private void awaitRecorded(int seconds) throws InterruptedException {
        await(() -> recorded >= seconds);
    }

    /** The recording the service handed to AudioManagementService, or null. */
    private Intent added() {
        // Idling first lets work posted to the main thread queue the add request. Other queued
        // intents are then dropped until the request is found, or null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioManagementService.ACTION_AUDIO_FILE_ADD.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private File recordingsDir() {
        return new File(Environment.getExternalStorageDirectory(), "Recordings");
    }

    /** The titles of the foreground notification's action buttons. */
    private List<String> actions() {
        List<String> titles = new java.util.ArrayList<>();
        // Null before the service has gone foreground, which gives an empty list.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        if (notification != null) {
            for (Notification.Action action : notification.actions) {
                titles.add(action.title.toString());
            }
        }
        return titles;
    }

    private void clickAction(int index) throws Exception {
        // Sending the action's PendingIntent queues a service start, and deliver then hands it to
        // the service.
        shadowOf(service).getLastForegroundNotification().actions[index].actionIntent.send();
        deliver();
    }

    @Test
    public void recordsAacByDefaultLeavingOutThePause() throws Exception {
        // Default preferences; the assertions below expect an M4A file.
        RecordingLauncher.startRecording(app, -1, false, "test", null);
        deliver();
        awaitState(RecordingState.RECORDING);
        listen(2, 44100);
        RecordingLauncher.pauseRecording(app, "test");
        deliver();
        awaitState(RecordingState.PAUSED);
        // The frame count when the pause began, used to take the paused span out of the upper
        // bound on the duration.
        long pauseStart = frames;
        listen(4, 44100);
        long paused = frames - pauseStart;
        RecordingLauncher.startRecording(app, -1, false, "test", null);
        deliver();
        awaitState(RecordingState.RECORDING);
        listen(2, 44100);
        RecordingLauncher.stopRecording(app, "test");
        deliver();

        Intent added = added();
        File file = (File) added.getSerializableExtra(AudioManagementService.EXTRA_AUDIO_FILE);
        assertEquals("Recording 1.m4a", file.getName());
        assertEquals("Recording 1", added.getStringExtra(AudioManagementService.EXTRA_AUDIO_TITLE));
        long duration = added.getLongExtra(AudioManagementService.EXTRA_AUDIO_DURATION, -1);
        // The duration must cover at least 3 of the roughly 4 recorded seconds and may not exceed
        // the unpaused frames converted at 44100 per second. For example, 8.1 s heard with 4.05 s
        // paused allows at most 4050 ms.
        assertTrue("duration " + duration, duration >= 3000 && duration <= (frames - paused) * 1000 / 44100);
        byte[] head = new byte[12];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(head);
        }
        // In an MP4 file, bytes 4 to 11 hold the ftyp box type followed by its major brand.
        assertEquals("ftypM4A ", new String(head, 4, 8, "US-ASCII"));
        // Decoded for the library's thumbnail: the tone's loudness in every column.
        ByteBuffer waveform = ByteBuffer.wrap(WaveformHelper.getWaveform(file, 40)).order(ByteOrder.nativeOrder());
        // Byte offsets 2 to 38 cover every 16-bit value after the first, and each must lie within
        // 800 of the tone's amplitude 8000.
        for (int i = 2; i < 40; i += 2) {
            assertEquals(8000, Math.abs(waveform.getShort(i)), 800);
        }
        // No file with the extra .rec suffix is left next to the finished recording.
        assertFalse(new File(file.getPath() + ".rec").exists());
    }

    @Test
    public void recordsWavWhenChosen() throws Exception {
        // PCM format at low quality; the header checks below expect 11025 Hz, mono, 16-bit
        // samples.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_pref_audio_file_format), "pcm")
                .putString(app.getString(R.string.key_pref_sound_quality), "low").commit();
        RecordingLauncher.startRecording(app, -1, false, "test", null);
        deliver();
        awaitState(RecordingState.RECORDING);
        // the writer, not the microphone, decides what is in the file: it may lag behind
        awaitRecorded(2);
        RecordingLauncher.stopRecording(app, "test");
        deliver();

        File file = (File) added().getSerializableExtra(AudioManagementService.EXTRA_AUDIO_FILE);
        assertEquals("Recording 1.wav", file.getName());
        ByteBuffer wav = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size is the file length minus the 8-byte RIFF header.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        // Fields of the 44-byte header: format 1 at offset 20, one channel at 22, the sample rate
        // at 24 and 16 bits per sample at 34.
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(11025, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        // The data chunk size covers everything after the 44-byte header.
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        // At least 2 seconds of audio: 2 × 11025 samples × 2 bytes = 44100 bytes, matching
        // awaitRecorded(2).
        assertTrue(wav.getInt(40) >= 2 * 11025 * 2);
    }

    @Test
    public void wavReadReturnsTheTailShorterThanTheBuffer() throws Exception {
        File file = new File(app.getCacheDir(), "tail.wav");
        // Five data bytes are written here and read back through a 4-byte buffer.
        WavFile out = WavFile.open(file, 11025, 1);
        out.open();
        out.write(new byte[]{1, 2, 3, 4, 5});
        out.close();

        WavFile in = WavFile.open(file);
        in.open();
        byte[] buffer = new byte[4];
        // The first read fills all 4 bytes; the second returns the single remaining byte, value 5,
        // at the start of the buffer; the third returns 0.
        assertEquals(4, in.read(buffer));
        assertEquals(1, in.read(buffer));
        assertEquals(5, buffer[0]);
        assertEquals(0, in.read(buffer));
        in.close();
    }

    @Test
    public void autoGainScalesALoudLastSampleWithoutWrapping() {
        AutoGainFilter filter = new AutoGainFilter();
        filter.setEnabled(true);
        filter.setSmoothing(false);
        ByteBuffer data = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
        // Three quiet samples and a loud final one, written in native order; smoothing is off for
        // this check.
        data.asShortBuffer().put(new short[] {1000, 1000, 1000, 8000});
        filter.filter(data, 1);
        // the last sample's peak limits the gain to 32767 / 8000 = 4
        assertEquals(32000, data.getShort(6));
    }

    @Test
    public void remainingTimeIsKnownAsSoonAsRecordingStarts() throws Exception {
        RecordingLauncher.startRecording(app, -1, false, "test", null);
        deliver();
        awaitState(RecordingState.RECORDING);
        // An array so the anonymous listener can write to it; it stays -1 until a callback
        // arrives.
        long[] left = {-1};
        // as the record screen binds: the listener gets the state and the time left at once
        ((RecorderBinder) service.onBind(new Intent())).setRecordingListener(new EngineCallback() {
            public void onRecordingTime(int elapsed, long max) { }
            public void onRecordingState(RecordingState state, StopReason cause, RecordingFile file, Bundle extras, long max) {
                left[0] = max;
            }
            public boolean isTaggingEnabled() { return false; }
        });
        // The value is checked as soon as setRecordingListener returns, so the listener must have
        // received the time left during that call.
        assertTrue("time left " + left[0], left[0] > 3600);
    }

    @Test
    public void sameSoundConfigAgainKeepsMonitoringRunning() throws Exception {
        send("ACTION_LOOPING_START");
        // A plugged headset (state 1) alongside the looping start; the test then waits until the
        // engine reports LOOPING.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        await(() -> ReflectionHelpers.getField(service, "engineState") == EngineState.LOOPING);
        // The thread is captured before the config is set again and compared by identity
        // afterwards.
        Object thread = ReflectionHelpers.getField(service, "processingThread");
        RecorderBinder binder = (RecorderBinder) service.onBind(new Intent());
        // as the record screen does on each bind: a new config with the same values
        binder.setSoundConfig(new SoundConfig(binder.getSoundConfig()));
        assertSame(thread, ReflectionHelpers.getField(service, "processingThread"));
    }

    @Test
    public void discardDeletesTheRecording() throws Exception {
        RecordingLauncher.startRecording(app, -1, false, "test", null);
        deliver();
        awaitState(RecordingState.RECORDING);
        listen(1, 44100);
        send("ACTION_RECORDING_DISCARD");
        awaitState(RecordingState.IDLE);

        assertNull(added());
        // The Recordings folder must be empty: the partial file is deleted, not merely left
        // unregistered.
        assertEquals(0, recordingsDir().list().length);
    }

    private TagsCollection2 recordWithFourTags() throws Exception {
        RecordingLauncher.startRecording(app, -1, false, "test", null);
        deliver();
        awaitState(RecordingState.RECORDING);
        // Four tags, each after another 2 seconds of audio, so their times differ.
        for (int i = 0; i < 4; i++) {
            listen(2, 44100);
            RecordingLauncher.addRecordingTag(app, "test");
            deliver();
        }
        RecordingLauncher.stopRecording(app, "test");
        deliver();
        return added().getParcelableExtra(AudioManagementService.EXTRA_TAGS_COLLECTION);
    }

    @Test
    public void tagsStopAtThreeUnlessTheTagsFeatureIsOwned() throws Exception {
        TagsCollection2 tags = recordWithFourTags();
        // Without the feature only three of the four tags are kept; labels start at "Tag 1" and
        // times increase.
        assertEquals(3, tags.size());
        assertEquals("Tag 1", tags.getTag(0).getLabel());
        assertTrue(tags.getTag(0).getTime() < tags.getTag(1).getTime());

        // Owning FEATURE_TAGS lifts the limit for the next recording.
        PromoHelperTest.own(app, "FEATURE_TAGS");
        assertEquals(4, recordWithFourTags().size());
    }

    @Test
    public void notificationActionsPauseResumeAndStop() throws Exception {
        RecordingLauncher.startRecording(app, -1, false, "test", null);
        deliver();
        // The action buttons are compared by title and in order.
        await(() -> actions().equals(List.of("Pause", "Tag", "Stop")));

        clickAction(0);
        awaitState(RecordingState.PAUSED);
        await(() -> actions().equals(List.of("Resume", "Tag", "Stop")));

        clickAction(0);
        awaitState(RecordingState.RECORDING);
        await(() -> actions().get(0).equals("Pause"));
        listen(1.5, 44100);
        // Button 1 adds a tag and button 2 stops, so the finished recording carries that one tag
        // and the service leaves the foreground.
        clickAction(1);
        clickAction(2);
        awaitState(RecordingState.IDLE);
        assertEquals(1, ((TagsCollection2) added().getParcelableExtra(AudioManagementService.EXTRA_TAGS_COLLECTION)).size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void restartBySystemPostsInterruptedNotification() {
        // A null intent is what onStartCommand receives when the system restarts a sticky service;
        // the notice is expected under notification id 1.
        service.onStartCommand(null, 0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Recording has been interrupted", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aBrokenProfileFileLeavesTheOthersLoaded() throws Exception {
        File dir = new File(app.getFilesDir(), "profiles");
        dir.mkdirs();
        UUID id = UUID.randomUUID();
        // One valid profile and one truncated JSON file in the same folder.
        java.nio.file.Files.write(new File(dir, "voice.json").toPath(), ("{\"id\":\"" + id + "\",\"name\":\"Voice\"}").getBytes("UTF-8"));
        java.nio.file.Files.write(new File(dir, "broken.json").toPath(), "{\"id\":".getBytes("UTF-8"));
        ProfileCache profiles = new ProfileCache(app);
        profiles.loadProfiles();
        // The valid profile must still load despite the broken file.
        assertEquals("Voice", profiles.getProfile(id).getName());
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() throws Exception {
        RecordingLauncher.startRecording(app, -1, false, "test", null);
        deliver();
        awaitState(RecordingState.RECORDING);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its most recent audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // Losing focus pauses the recording, and regaining it resumes recording.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        awaitState(RecordingState.PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitState(RecordingState.RECORDING);
    }

    @Test
    public void fullDiskStopsAndKeepsTheRecording() throws Exception {
        // Only 1000 free and available blocks: the start falls straight back to IDLE, yet the file
        // written so far is still handed on and is not empty.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
        RecordingLauncher.startRecording(app, -1, false, "test", null);
        deliver();
        awaitState(RecordingState.IDLE);

        File file = (File) added().getSerializableExtra(AudioManagementService.EXTRA_AUDIO_FILE);
        assertTrue(file.length() > 0);
    }

    @Test
    public void lockedMicrophoneDropsOnlyThatRecording() throws Exception {
        // Locked before the start, so every read yields 0 bytes.
        locked = true;
        RecordingLauncher.startRecording(app, -1, false, "test", null);
        deliver();
        awaitState(RecordingState.IDLE);
        // the microphone thread has ended: its last reports of the lock are handled before the next start
        await(() -> ReflectionHelpers.getField(service, "engineState") == EngineState.UNINITIALIZED);
        assertNull(added());
        // Neither an add request nor a leftover file remains.
        assertEquals(0, recordingsDir().list().length);

        // Unlocked again; a new start on the same service must record normally.
        locked = false;
        RecordingLauncher.startRecording(app, -1, false, "test", null);
        deliver();
        awaitState(RecordingState.RECORDING);
        listen(1, 44100);
        RecordingLauncher.stopRecording(app, "test");
        deliver();
        File file = (File) added().getSerializableExtra(AudioManagementService.EXTRA_AUDIO_FILE);
        assertTrue(file.length() > 0);
    }
}
