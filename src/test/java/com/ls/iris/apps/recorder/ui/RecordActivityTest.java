/*
 * Drives the record screen through whole recordings against a real SoundProcessingServiceLite,
 * with the microphone fed a generated tone. setUp mounts storage, installs the tone source, stores
 * PCM and low quality as the defaults, and binds every bind to the service built there. The tests
 * then act on the screen's buttons, menu and dialogs, and call runServices to hand the intents the
 * screen sent to the services. await polls the main looper until the state the recording thread
 * produces shows on screen. Results are read back from the button state, dialogs, toasts, the
 * waveform drawing and the recordings provider.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.audio.SoundProcessingServiceLite;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.ui.view.MediaButtonState;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.apps.recorder.utils.PromoHelperTest;
import com.ls.iris.engines.soundprocessing.SoundConfig;
import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The record screen with the real engine behind it: a microphone that plays a tone, the intents the
 * screen sends handed to the sound service and to AudioManagementService, and the library's
 * provider.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    /**
     * Count of samples the tone source has produced, across all reads. It keeps the sine
     * continuous from one read to the next, and tapTag waits on it. It is volatile because the
     * source runs off the test thread.
     */
    private static volatile long frames;
    /**
     * When set, every read returns 0 bytes, so the recorder gets no sound from then on.
     */
    private static volatile boolean silent;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundProcessingServiceLite> engine;
    private ActivityController<RecordActivity> screen;
    private RecorderFragment fragment;
    /**
     * Increasing id for each startCommand, so each delivered intent reaches the service as a
     * separate start.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // An earlier test may have left the unlock helper owning the tags feature.
        PromoHelperTest.resetSingletons();
        // Builds a fresh PromoHelper after the reset, so the tests see the locked, free state.
        PromoHelper.getInstance(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Each test has a storage folder of its own: the app learns of it as a mounted volume.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        // Delivers the mount broadcast before anything reads the storage state.
        idle();
        frames = 0;
        silent = false;
        // A 440 Hz tone at four times real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                int rate = record.getSampleRate();
                try {
                    // Sleeps for a quarter of the audio's length: size/2 samples, times 1000 ms,
                    // over the rate. For example, 2048 bytes at 11025 Hz is 1024 samples,
                    // 1024000/11025 = 92 ms, and 92/4 = 23 ms.
                    Thread.sleep(size / 2 * 1000L / rate / 4);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Checked after the sleep, so a silent microphone still reads at the same pace.
                if (silent) {
                    return 0;
                }
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Writes one 16-bit sample per two bytes. With an odd size the last byte is left
                // untouched. The amplitude of 8000 stays well inside the short range.
                for (int i = 0; i + 1 < size; i += 2) {
                    buffer.putShort(i, (short) (8000 * Math.sin(2 * Math.PI * 440 * frames++ / rate)));
                }
                return size;
            }
        });
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_pref_audio_file_format), "pcm")
                .putString(app.getString(R.string.key_pref_sound_quality), "low")
                .commit();
        // Only create() runs here. Starts happen later in runServices, one startCommand per intent
        // the screen sends.
        engine = Robolectric.buildService(SoundProcessingServiceLite.class).create();
        // Makes every bindService for the sound service return this instance's binder. The
        // fragment's bound connection and the started commands then reach the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundProcessingServiceLite.class),
                engine.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        engine.destroy();
    }

    private void open(Intent intent) {
        // setup() runs create, start, resume and the first layout, so the fragment exists once the
        // looper idles.
        screen = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        idle();
        fragment = (RecorderFragment) screen.get().getFragmentManager()
                .findFragmentById(R.id.activity_record_container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the intents sent so far to the engine and to AudioManagementService, as the system
     * would; returns the last one the engine got.
     */
    private Intent runServices() {
        // Stays null when no intent reached the sound service; only recordPauseResume and
        // startRecordReachesAnOpenScreen read the return value.
        Intent last = null;
        Intent intent;
        idle();
        // getNextStartedService removes the intent it returns. Idling after each one lets intents
        // sent in response join the same loop, so the loop ends only when nothing is left to
        // deliver.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (SoundProcessingServiceLite.class.getName().equals(service)) {
                engine.withIntent(intent).startCommand(0, ++startId);
                last = intent;
            } else if (AudioManagementService.class.getName().equals(service)) {
                // Builds a new intent service for each intent and runs handleIntent on the test
                // thread.
                Robolectric.buildIntentService(AudioManagementService.class, intent).create().handleIntent();
            }
            idle();
        }
        return last;
    }

    private Cursor recordings() {
        // Reads title, category id and bookmark, in that column order, for every recording the
        // provider holds.
        return app.getContentResolver().query(RecordingsContract.contentUri,
                new String[] {"recording_title", "recording_category_id", "recording_bookmark"},
                null, null, null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Sixty seconds, long enough for the slowed-down recording to reach each awaited state.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            // Idling each round runs the callbacks the service posts to the main thread. Without
            // it the condition would never change.
            idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private void tapRecord() {
        fragment.recordButton.performClick();
    }

    /** Opens the screen as the home screen's record action does: it starts recording at once. */
    private void record() throws InterruptedException {
        open(new Intent(app, RecordActivity.class).setAction(RecordActivity.ACTION_START_RECORD));
        runServices();
        await(() -> fragment.recordButton.getState() == MediaButtonState.RUNNING);
    }

    private String buttonLine(int line) {
        // Index 1 is the elapsed time and index 2 the time left, as the tests read them. A shorter
        // label throws ArrayIndexOutOfBoundsException.
        return fragment.recordButton.getText().toString().split("\n")[line];
    }

    private int wavePaths() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888));
        fragment.waveform.draw(canvas);
        // Counts the paths the waveform drew onto the shadow canvas. It is 0 before any samples
        // arrive.
        return shadowOf(canvas).getPathPaintHistoryCount();
    }

    private static AlertDialog dialog() {
        // Null when no dialog has been shown yet. The awaits check for that before reading a
        // title.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Taps the tag button after a little more sound, so that every tag has a time of its own. */
    private void tapTag() throws InterruptedException {
        // At the 11025 Hz rate of low quality, 11025 samples are one second of sound, which the
        // tone source makes in about a quarter second.
        long until = frames + 11025;
        await(() -> frames >= until);
        fragment.tagAddButton.performClick();
        idle();
    }

    private void answerLabel(String label, int button) {
        AlertDialog dialog = dialog();
        assertEquals("New tag", title(dialog));
        ((EditText) shadowOf(dialog).getView()).setText(label);
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void recordPauseResume() throws Exception {
        open(new Intent(app, RecordActivity.class));
        assertEquals(MediaButtonState.INITIAL, fragment.recordButton.getState());
        TextView quality = (TextView) fragment.getView().findViewById(R.id.fragment_recorder_textview_audioquality);
        // Follows from the pcm and low preferences written in setUp.
        assertEquals("PCM, low quality", quality.getText().toString());
        assertEquals(0, wavePaths());

        tapRecord();
        Intent start = runServices();
        assertEquals("com.ls.iris.engines.soundprocessing.ACTION_RECORDING_START", start.getAction());
        assertEquals(RecordFormat.PCM, start.getSerializableExtra("extra.recording.format"));
        SoundConfig config = start.getParcelableExtra("extra.soundconfig");
        // Low quality maps to 11025 Hz here. tapTag's one-second step depends on it.
        assertEquals(11025, config.getSampleRate());
        await(() -> fragment.recordButton.getState() == MediaButtonState.RUNNING);
        // the button shows the time recorded and the time left
        await(() -> !buttonLine(1).equals("00:00"));
        assertTrue(buttonLine(2).endsWith("min left"));
        // the captured samples are drawn as the wave
        assertTrue(wavePaths() > 0);

        // The same button pauses and then resumes. Each tap goes through the service before the
        // state changes.
        tapRecord();
        runServices();
        await(() -> fragment.recordButton.getState() == MediaButtonState.PAUSED);

        tapRecord();
        runServices();
        await(() -> fragment.recordButton.getState() == MediaButtonState.RUNNING);
    }

    @Test
    public void savingSetsTitleCategoryAndStar() throws Exception {
        long work = insertWorkCategory();
        record();
        // Stars the recording before saving; the bookmark column checked at the end is that star.
        shadowOf(screen.get()).clickMenuItem(R.id.action_star);
        runServices();

        shadowOf(screen.get()).clickMenuItem(R.id.action_save_record);
        runServices();
        // The Save dialog appears only after the service answers the save request, hence the wait.
        await(() -> dialog() != null && "Save".equals(title(dialog())));
        AlertDialog save = dialog();
        View form = shadowOf(save).getView();
        // The hint numbers the recording, and 1 is expected with the provider empty.
        assertEquals("Recording 1", ((EditText) form.findViewById(R.id.dialog_save_recording_edittext_name))
                .getHint().toString());
        ((EditText) form.findViewById(R.id.dialog_save_recording_edittext_name)).setText("Interview");
        Spinner categories = (Spinner) form.findViewById(R.id.dialog_save_recording_spinner_category);
        // Two entries, with Work at position 1, which is the id checked after saving.
        assertEquals(2, categories.getCount());
        categories.setSelection(1);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Saving sends more intents, and the screen finishes only after the service handles them,
        // so each poll also runs the services.
        await(() -> {
            runServices();
            return screen.get().isFinishing();
        });
        try (Cursor saved = recordings()) {
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            assertEquals("Interview", saved.getString(0));
            assertEquals(work, saved.getLong(1));
            assertEquals(1, saved.getInt(2));
        }
    }

    /** A "Work" category in teal; returns its id. */
    private long insertWorkCategory() {
        ContentValues category = new ContentValues();
        category.put("category_name", "Work");
        category.put("category_color", 0xFF00897B);
        category.put("category_order", 0);
        return ContentUris.parseId(app.getContentResolver().insert(CategoriesContract.contentUri, category));
    }

    private int waveColor() {
        return ((android.graphics.drawable.ColorDrawable) fragment.waveform.getBackground()).getColor();
    }

    @Test
    public void categoryColorReportedByTheServiceSurvivesARotation() throws Exception {
        long work = insertWorkCategory();
        open(new Intent(app, RecordActivity.class).setAction(RecordActivity.ACTION_START_RECORD)
                .putExtra(RecordActivity.EXTRA_CATEGORY_ID, work).putExtra(RecordActivity.EXTRA_CATEGORY_COLOR, 0xFF00897B));
        runServices();
        await(() -> fragment.recordButton.getState() == MediaButtonState.RUNNING);
        // Only the screen is torn down. The service built in setUp keeps recording.
        screen.pause().stop().destroy();

        // Reopened from the notification, which names no category: the service reports it.
        open(new Intent(app, RecordActivity.class));
        // The new screen was told no category, so the teal can come only from the service's
        // report.
        await(() -> waveColor() == 0xFF00897B);
        screen.recreate();
        idle();
        // recreate builds a new fragment; the field would still point at the destroyed one.
        fragment = (RecorderFragment) screen.get().getFragmentManager().findFragmentById(R.id.activity_record_container);
        assertEquals(0xFF00897B, waveColor());
    }

    @Test
    public void screenFinishedBeforeItsFragmentIsCreatedClosesWithoutACrash() {
        // Built without create, so finish() comes before the fragment exists.
        screen = Robolectric.buildActivity(RecordActivity.class, new Intent(app, RecordActivity.class));
        // Finishing already, the fragment binds no service.
        screen.get().finish();
        screen.create().destroy();
        idle();
        // No connection stays bound after destroy.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void startRecordReachesAnOpenScreen() throws Exception {
        open(new Intent(app, RecordActivity.class));
        runServices();
        // Pausing around newIntent delivers the action to the screen already open, not to a new
        // one.
        screen.pause().newIntent(new Intent(app, RecordActivity.class)
                .setAction(RecordActivity.ACTION_START_RECORD)).resume();
        // runServices returns the last intent the service got, which must be the start sent by the
        // new intent.
        assertEquals("com.ls.iris.engines.soundprocessing.ACTION_RECORDING_START", runServices().getAction());
        await(() -> fragment.recordButton.getState() == MediaButtonState.RUNNING);
    }

    @Test
    public void tagsGetALabelUntilTheFreeLimit() throws Exception {
        record();
        assertEquals(View.VISIBLE, fragment.tagAddButton.getVisibility());
        // The engine's tag collection itself, so the later size checks see tags as they are added.
        TagsCollection2 tags = fragment.recordingEngine.getTags();

        tapTag();
        answerLabel("Intro", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tag has been added", ShadowToast.getTextOfLatestToast());
        assertEquals("Intro", tags.getTag(0).getLabel());

        tapTag();
        // Cancelling, even with an empty label, adds nothing and reports that with its own toast.
        answerLabel("", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Tag has not been added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, tags.size());

        tapTag();
        answerLabel("Questions", DialogInterface.BUTTON_POSITIVE);
        tapTag();
        answerLabel("End", DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, tags.size());

        // A fourth labelled tag is refused with the upgrade dialog, so the free limit is three.
        tapTag();
        assertEquals("Full version required", title(dialog()));
        assertEquals(3, tags.size());
    }

    @Test
    public void lockedMicrophoneIsReported() throws Exception {
        record();
        // From here the microphone yields no bytes, which the service reports as a locked
        // microphone.
        silent = true;
        await(() -> dialog() != null && "Microphone is locked".equals(title(dialog())));
        // The neutral button closes the screen.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void discardDropsTheRecordingAndClosesTheScreen() throws Exception {
        record();
        assertEquals("Discard", shadowOf(screen.get()).getOptionsMenu()
                .findItem(R.id.action_discard_record).getTitle().toString());
        shadowOf(screen.get()).clickMenuItem(R.id.action_discard_record);
        await(() -> {
            runServices();
            return screen.get().isFinishing();
        });
        // The fragment no longer counts as recording once the discard has gone through the
        // service.
        assertFalse(fragment.isActive());
        try (Cursor none = recordings()) {
            assertEquals(0, none.getCount());
        }
    }

    /** Starts recording with 8 MB free and waits for the disk-full question. */
    private void recordOntoAFullDisk() throws InterruptedException {
        // Keeps the 100000-block total but lowers free and available space to 2000 blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 2000, 2000);
        // The first sound written stops the recording, so RUNNING may come and go within one idle:
        // the test waits for the dialog alone.
        open(new Intent(app, RecordActivity.class).setAction(RecordActivity.ACTION_START_RECORD));
        // The services must run on each poll, because the recording starts and stops through them
        // before the dialog is shown.
        await(() -> {
            runServices();
            return dialog() != null && "No disk space left".equals(title(dialog()));
        });
    }

    @Test
    public void fullDiskYesOpensTheSaveDialog() throws Exception {
        recordOntoAFullDisk();
        // The screen waits for the answer before closing.
        assertFalse(screen.get().isFinishing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Yes leads to the usual Save dialog; its positive button saves with the defaults.
        assertEquals("Save", title(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runServices();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void fullDiskOffersToSaveOrDiscard() throws Exception {
        recordOntoAFullDisk();
        // The stopped recording puts the button back to INITIAL.
        assertEquals(MediaButtonState.INITIAL, fragment.recordButton.getState());
        try (Cursor added = recordings()) {
            // The recording is already in the provider before the question is answered.
            assertEquals(1, added.getCount());
        }

        // No deletes the recording, so the provider is empty again and the screen closes.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runServices();
        try (Cursor discarded = recordings()) {
            assertEquals(0, discarded.getCount());
        }
        assertTrue(screen.get().isFinishing());
    }
}
