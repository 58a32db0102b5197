/*
 * Robolectric tests that drive the player screen through playback, seeking, the tags drawer, the
 * options menu, the playback notification, failures to open, and recordings streamed from Drive.
 * setUp writes a real 10 s WAV file, registers it with the shadow media player and inserts a
 * category, a recording and two tags through the content provider. Each test opens the screen,
 * then alternates clicks with deliver(), which stands in for the system by running the service
 * start intents the screen queued. await polls a condition while moving the paused main-looper
 * clock on one frame at a time. Static state shared across tests is reset in setUp and tearDown.
 */
package com.ls.iris.apps.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.audio.MediaPlaybackService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.TagsContract;
import com.ls.iris.apps.recorder.utils.PromoCallback;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.sync.GoogleDriveAuthenticator;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.ui.view.MediaButtonState;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.apps.recorder.utils.PromoHelperTest;
import com.ls.iris.common.Environment;
import com.calveria.stub.BastionServer;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.ls.iris.common.audio.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import localdrive.LocalDriveServer;

/**
 * The player screen over a library recording of 10 s with two tags, playing through
 * MediaPlaybackService as the system would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Length of the recording in milliseconds, used for the WAV samples, the shadow player's media
     * info and the recording row's duration, so all three agree.
     */
    private static final int DURATION = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private Uri fileUri;
    /**
     * Provider id of the library recording inserted in setUp, used to build its content URI and
     * its tag links.
     */
    private long recordingId;
    /**
     * Null until deliver() meets the first intent for MediaPlaybackService, and null again once
     * the service has stopped itself.
     */
    private ServiceController<MediaPlaybackService> service;
    /**
     * Rising start id handed to each onStartCommand, the way the system numbers commands.
     */
    private int startId;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private PlayerFragment player;
    /**
     * Set only by remoteRecording(); tearDown uses it to know that Drive state must be undone.
     */
    private LocalDriveServer drive;
    /**
     * The most recent ACTION_PLAY intent that deliver() passed on, kept so a test can check the
     * extras it carried.
     */
    private Intent lastPlay;

    @Before
    public void setUp() throws Exception {
        // Nothing bought: an earlier test's purchases are dropped with its helper.
        PromoHelperTest.resetSingletons();
        // A fresh helper is created here so each test starts from the free version, in which
        // adding tags stops at three.
        PromoHelper.getInstance(app);
        // The volume set is static and may still name an earlier test's storage.
        Environment.getVolumes().clear();
        // The sync settings too may still hold an earlier test's application.
        ReflectionHelpers.setStaticField(SyncSettings.class, "instance", null);
        // Animation frames wait for the clock: otherwise each frame moves it on, and the position
        // updates' animations would run playback to its end within one idle.
        ShadowChoreographer.setPaused(true);
        // Animations end at once: the waveform's position is the play position.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // The file lives under the app's files directory, which is where the rename test later
        // looks for "Minutes.wav".
        File file = new File(app.getFilesDir(), "Memo.wav");
        writeWav(file);
        fileUri = Uri.parse(file.toURI().toString());
        // The shadow player knows a data source only by registration: this one reports the 10 s
        // duration and no preparation delay, so prepare succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, fileUri, null),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ContentValues category = new ContentValues();
        category.put("category_name", "Work");
        category.put("category_color", 0xFF3366CC);
        // The new category's id is read from the inserted URI and stored on the recording, which
        // gives the player its "Work" name and colour.
        long categoryId = ContentUris.parseId(resolver.insert(CategoriesContract.contentUri, category));
        ContentValues values = new ContentValues();
        values.put("recording_title", "Memo");
        values.put("_display_name", "Memo.wav");
        values.put("_data", fileUri.toString());
        values.put("mime_type", "audio/wav");
        values.put("recording_date_added", 1000L);
        values.put("recording_duration", DURATION);
        values.put("recording_category_id", categoryId);
        recordingId = ContentUris.parseId(resolver.insert(RecordingsContract.contentUri, values));
        // Tags are stored in milliseconds, so these land at 00:02 and 00:08 of the 10 s recording.
        addTag("Intro", 2000);
        addTag("Outro", 8000);
    }

    /**
     * Undoes per-test state in an order that keeps later tests isolated from this one.
     */
    @After
    public void tearDown() {
        // The activity is ended before the service. The destroyed check covers tests that already
        // destroyed it or had it finish, such as the one that reopens the screen.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        // Restores the clock-driven frames and normal animation lengths so that other test classes
        // are not left with paused frames or zero-length animations.
        ShadowChoreographer.setPaused(false);
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 1f));
        if (drive != null) {
            drive.stop();
            // Clearing the property and the sync account leaves later tests pointed at no Drive
            // server and signed into no account.
            System.clearProperty("drive.root.url");
            SyncSettings.getInstance(app).setAccount(null, false);
        }
    }

    /**
     * Builds a standard 44-byte PCM WAV header for 8000 Hz mono 16-bit audio, followed by a sine
     * wave, so the app reads a real file rather than only the shadow's media info.
     */
    private static void writeWav(File file) throws Exception {
        // 8000 samples per second for 10 000 ms gives 80 000 samples.
        int samples = 8000 * DURATION / 1000;
        // 44 header bytes plus 2 bytes per sample is 160 044 bytes. WAV fields are little-endian.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 + 160 000 = 160 036.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVE".getBytes());
        // Chunk length 16, PCM format 1, one channel, 8000 Hz, byte rate 8000 × 2 = 16 000, block
        // align 2 and 16 bits per sample.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // A sine wave gives the waveform view samples that are not all zero to draw.
            wav.putShort((short) (Math.sin(i / 10.0) * 8000));
        }
        Files.write(file.toPath(), wav.array());
    }

    /**
     * Adds a tag row, then a link row that places it on the recording at the given millisecond
     * position.
     */
    private void addTag(String label, int position) {
        ContentValues tag = new ContentValues();
        tag.put("tag_data", label);
        // The tag id is taken from the URI of the inserted tag and stored as a string in the link.
        String tagId = TagsContract.tagIdFromUri(resolver.insert(TagsContract.contentUri, tag));
        ContentValues link = new ContentValues();
        link.put("recording_id", recordingId);
        link.put("tag_id", tagId);
        link.put("position", position);
        resolver.insert(RecordingsContract.recordingTagsUri(String.valueOf(recordingId)), link);
    }

    private Intent libraryIntent() {
        // A direct view intent on the recording's content URI, with the same category name and
        // colour as the row inserted in setUp.
        Intent intent = new Intent(Intent.ACTION_VIEW, RecordingsContract.recordingUri(String.valueOf(recordingId)),
                app, PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_CATEGORY_NAME, "Work");
        intent.putExtra(PlayerActivity.EXTRA_CATEGORY_COLOR, 0xFF3366CC);
        return intent;
    }

    private void open(Intent intent) throws Exception {
        open(intent, true);
    }

    /**
     * With playable false, the screen is not expected to become playable (offline, deleted on the
     * server, or a deleted local file), and the caller waits for its own condition instead.
     */
    private void open(Intent intent, boolean playable) throws Exception {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        player = activity.getPlayerFragment();
        if (playable) {
            // the recording's row (title, menu) loads apart from the media: both, then a frame draws them
            await(() -> player.playButton.isEnabled() && ReflectionHelpers.getField(player, "recordingCursor") != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Polls on a real-time budget of 10 s and fails with "timed out" rather than hanging when the
     * condition never holds.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // One frame of the clock a round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The short real sleep gives work on other threads, such as cursor loads, time to post
            // back to the main looper.
            Thread.sleep(10);
        }
        // A last idle runs whatever the met condition left queued, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs what the screen asked of the services, as the system would: the playback service is
     * created on its first intent and ended when it stops itself.
     */
    private void deliver() {
        // Runs the screen's pending messages first, so that service requests queued from them are
        // in the started-service list.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component gives an empty name, so neither branch below matches and
            // the intent is dropped.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(MediaPlaybackService.class.getName())) {
                if (service == null) {
                    // The service is created only when no instance is alive, so later intents
                    // reach the same instance, as they would with the system.
                    service = Robolectric.buildService(MediaPlaybackService.class).create();
                    ComponentName name2 = new ComponentName(app, MediaPlaybackService.class);
                    IBinder binder = service.get().onBind(intent);
                    // Registering the binder makes any bindService call the screen makes from now
                    // on connect to this instance.
                    shadowOf(app).setComponentNameAndServiceForBindService(name2, binder);
                    // Bindings made before the service ran connect once it is created.
                    for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                        connection.onServiceConnected(name2, binder);
                    }
                }
                // Robolectric lists a binding among the started services: it starts no command.
                if ("com.ls.iris.common.audio.ACTION_PLAY".equals(intent.getAction())) {
                    lastPlay = intent;
                }
                if (intent.getAction() != null) {
                    // Only intents with an action run a command, so a binding listed here causes
                    // no onStartCommand.
                    service.withIntent(intent).startCommand(0, ++startId);
                }
                // A service that called stopSelf during the command is destroyed and forgotten, so
                // the next intent creates a new instance, as the system would.
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
            } else if (name.equals(AudioManagementService.class.getName())) {
                // The intent service is built for this intent and handled at once on the test
                // thread, so its result is in place before the next idle.
                Robolectric.buildIntentService(AudioManagementService.class, intent).create().handleIntent();
            }
            // Idling after each intent lets the service's replies reach the screen, and may queue
            // further start intents that this loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks, lets the click's messages and a seek complete, and runs what the screen asked for. */
    private void click(View view) {
        view.performClick();
        // 100 ms of clock lets delayed click handling and a shadow seek complete before deliver()
        // runs the service requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        deliver();
    }

    private void awaitButton(MediaButtonState state) throws Exception {
        await(() -> {
            // deliver() runs on each poll because the button reaches its state only after the
            // service has run the command and replied.
            deliver();
            // The enabled check waits out the time when the button shows the new state but still
            // refuses clicks.
            return player.playButton.getState() == state && player.playButton.isEnabled();
        });
    }

    private int position() {
        // The play position in milliseconds as the screen's progress listener reports it. Tests
        // compare it within 300 ms because playback may move on between steps.
        return player.progressListener.getPosition();
    }

    private AlertDialog latestDialog() {
        // Running pending fragment transactions and the looper first makes sure a dialog that was
        // asked for is showing before it is read.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null when there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads the recording's tags from the provider, ordered by position, as "position label"
     * strings such as "2000 Intro", so tests can compare whole lists.
     */
    private List<String> tags() {
        List<String> tags = new ArrayList<>();
        try (Cursor c = resolver.query(RecordingsContract.recordingTagsUri(String.valueOf(recordingId)),
                new String[]{"position", "tag_data"}, null, null, "position ASC")) {
            while (c.moveToNext()) {
                tags.add(c.getInt(0) + " " + c.getString(1));
            }
        }
        return tags;
    }

    /** The intent that a tap on the recording in the home screen's library starts. */
    private Intent tapInLibrary() throws Exception {
        // The home screen is built for real so the test gets the intent that the library's own
        // item click creates, not one built by hand.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        RecordLibraryFragment library = (RecordLibraryFragment) home.get().getFragmentManager()
                .findFragmentById(R.id.activity_home_fragment_library);
        // The library's adapter fills after a load, so the test waits until it exists and holds
        // the single recording.
        await(() -> library.adapter != null && library.adapter.getCount() == 1);
        View item = library.adapter.getView(0, null, library.gridView);
        library.gridView.performItemClick(item, 0, recordingId);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // The home activity is torn down right away so that only the player stays alive for the
        // rest of the test.
        home.pause().stop().destroy();
        return intent;
    }

    /**
     * Opens from the home library and checks the category colour and title, then takes the button
     * through INITIAL, RUNNING, PAUSED and RUNNING again, and finally lets playback reach its end.
     */
    @Test
    public void libraryTapOpensThePlayerWhichPlaysPausesResumesAndCompletes() throws Exception {
        open(tapInLibrary());
        // The colour 0xFF3366CC is the category colour stored in setUp, carried through the
        // library's intent.
        assertEquals(0xFF3366CC, ((ColorDrawable) player.waveform.getBackground()).getColor());

        assertEquals("Memo", activity.getTitle().toString());
        assertEquals("Work", ((TextView) activity.findViewById(R.id.fragment_player_textview_category_name)).getText().toString());
        assertEquals(DURATION, player.waveform.getMax());
        assertEquals(MediaButtonState.INITIAL, player.playButton.getState());

        click(player.playButton);
        awaitButton(MediaButtonState.RUNNING);
        assertTrue(player.progressListener.isPlaying());

        click(player.playButton);
        awaitButton(MediaButtonState.PAUSED);
        assertFalse(player.progressListener.isPlaying());

        click(player.playButton);
        awaitButton(MediaButtonState.RUNNING);
        assertTrue(player.progressListener.isPlaying());

        // Moving the clock 1 s past the 10 s duration makes the shadow player complete. deliver()
        // then passes the completion on to the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1000));
        deliver();
        assertEquals(MediaButtonState.INITIAL, player.playButton.getState());
        assertTrue(player.playButton.isEnabled());
        assertEquals(app.getString(R.string.playback_completed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Forward from near 0 lands near 5000 ms, and rewind brings it back near 0. A touch on the
     * waveform then seeks by fraction of its width.
     */
    @Test
    public void seeksOnTheWaveformAndFiveSecondsEitherWay() throws Exception {
        open(libraryIntent());
        click(player.playButton);
        awaitButton(MediaButtonState.RUNNING);

        View forward = activity.findViewById(R.id.fragment_player_imagebutton_forward);
        click(forward);
        assertEquals(5000, position(), 300);
        click(activity.findViewById(R.id.fragment_player_imagebutton_rewind));
        assertEquals(0, position(), 300);

        // A touch at three quarters of the waveform's width plays from 7.5 s.
        View waveform = player.waveform;
        float x = waveform.getWidth() * 0.75f;
        long now = SystemClock.uptimeMillis();
        waveform.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        waveform.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        deliver();
        // With a 10 000 ms recording, 0.75 of the width maps to 7500 ms.
        assertEquals(7500, position(), 300);
        // Within 5 s of the end there is no step forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.INVISIBLE, forward.getVisibility());
    }

    /**
     * Checks the tag list's rows, the drawer's effect on the title and actions, playing from a
     * tag, and renaming and deleting tags through each row's popup menu.
     */
    @Test
    public void tagsShowInTheDrawerWhereOneIsPlayed() throws Exception {
        open(libraryIntent());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.activity_player_drawer);
        TagsListFragment tagsList = (TagsListFragment) activity.getFragmentManager()
                .findFragmentById(R.id.activity_player_fragment_tags);
        ListView list = tagsList.getListView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Rows follow tag position, so row 1 is "Outro" at 8000 ms, shown as "00:08".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("00:08", ((TextView) row.findViewById(R.id.view_tag_item_textview_time)).getText().toString());
        assertEquals("Outro", ((TextView) row.findViewById(R.id.view_tag_item_textview_label)).getText().toString());

        drawer.openDrawer(Gravity.END, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tags), activity.getTitle().toString());
        assertTrue(player.isHideActions());

        // A tap on a tag plays from its time.
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        deliver();
        awaitButton(MediaButtonState.RUNNING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(8000, position(), 300);

        // Rename from the row's menu.
        row.findViewById(R.id.view_tag_item_imageview_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's item listener is called directly with the menu item, which selects the
        // action without showing the popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_rename_tag));
        AlertDialog rename = latestDialog();
        editText(rename.getWindow().getDecorView()).setText("Ending");
        click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(List.of("2000 Intro", "8000 Ending"), tags());

        // Delete from the row's menu.
        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.view_tag_item_imageview_menu).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete_tag));
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(List.of("8000 Ending"), tags());
        // The provider changes at once. The list follows only after its cursor reloads, so the
        // test waits for it.
        await(() -> list.getAdapter().getCount() == 1);
    }

    /**
     * Pauses near 5000 ms and adds a tag there, which opens a label dialog. A fourth tag is then
     * refused until the tags feature is restored as bought.
     */
    @Test
    public void addsTagsAtThePlayPositionUpToThreeWithoutTheTagsFeature() throws Exception {
        open(libraryIntent());
        TagsListFragment tagsList = (TagsListFragment) activity.getFragmentManager()
                .findFragmentById(R.id.activity_player_fragment_tags);
        click(player.playButton);
        awaitButton(MediaButtonState.RUNNING);
        click(activity.findViewById(R.id.fragment_player_imagebutton_forward));
        click(player.playButton);
        awaitButton(MediaButtonState.PAUSED);
        // 400 ms lets the paused position settle before it is read as the new tag's place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        int at = position();
        assertEquals(5000, at, 300);

        View add = activity.findViewById(R.id.fragment_player_button_tag_add);
        click(add);
        // With two tags already stored, the new one is named "Tag 3" and sorts between Intro and
        // Outro by its position near 5000 ms.
        assertEquals(List.of("2000 Intro", at + " Tag 3", "8000 Outro"), tags());
        // The new tag's label is asked for at once.
        AlertDialog label = latestDialog();
        editText(label.getWindow().getDecorView()).setText("Chorus");
        click(label.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(List.of("2000 Intro", at + " Chorus", "8000 Outro"), tags());
        // the player's own tag cursor, which holds the limit, reloads apart from the list's
        await(() -> tagsList.getListView().getAdapter().getCount() == 3
                && ReflectionHelpers.<Cursor>getField(player, "tagsCursor").getCount() == 3);

        // A fourth tag needs the full version.
        click(add);
        // With three tags present, the add button shows the upgrade dialog and stores nothing,
        // which the size check of 3 confirms.
        AlertDialog upgrade = latestDialog();
        assertEquals(app.getString(R.string.full_version_required), shadowOf(upgrade).getTitle().toString());
        assertEquals(3, tags().size());
        upgrade.dismiss();

        // With the tags feature bought, it is added.
        BastionServer server = PromoHelperTest.grantingServer(app, "FEATURE_TAGS");
        try {
            PromoHelper.getInstance(app).initBilling(activity);
            AtomicReference<List<PromoFeature>> restored = new AtomicReference<>();
            PromoHelper.getInstance(app).restorePurchases(new PromoCallback() {
                @Override
                public void onPromosReceived(List<PromoFeature> features) {
                    restored.set(features);
                }

                @Override
                public void onPromoFailed() {
                }
            });
            // The restore callback runs asynchronously, so the test waits for its list before it
            // tries to add the fourth tag.
            await(() -> restored.get() != null);
        } finally {
            server.stop();
        }
        click(add);
        assertEquals(4, tags().size());
    }

    /**
     * Starring sets recording_bookmark to 1 in the provider, share starts a chooser around
     * ACTION_SEND, rename changes the title and the file name, and delete removes the file and
     * closes the screen.
     */
    @Test
    public void menuStarsSharesRenamesAndDeletesTheRecording() throws Exception {
        open(libraryIntent());
        // For a local recording, only star is visible among star, unstar and keep-on-device.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_star).isVisible());
        assertFalse(menu.findItem(R.id.action_unstar).isVisible());
        assertFalse(menu.findItem(R.id.action_keep_on_device).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_star);
        deliver();
        try (Cursor c = resolver.query(RecordingsContract.recordingUri(String.valueOf(recordingId)),
                new String[]{"recording_bookmark"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        shadowOf(activity).clickMenuItem(R.id.action_rename);
        AlertDialog rename = latestDialog();
        editText(rename.getWindow().getDecorView()).setText("Minutes");
        click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        await(() -> "Minutes".equals(activity.getTitle().toString()));
        // Renaming to "Minutes" renames the file under the files directory to "Minutes.wav".
        assertTrue(new File(app.getFilesDir(), "Minutes.wav").exists());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        await(() -> activity.isFinishing());
        assertFalse(new File(app.getFilesDir(), "Minutes.wav").exists());
    }

    /**
     * Taking the screen to the background while playback runs puts the service in the foreground
     * with a notification that leads back to the player. Starting the screen again removes it.
     */
    @Test
    public void leavingWhilePlayingPutsThePlaybackNotificationUp() throws Exception {
        open(libraryIntent());
        click(player.playButton);
        awaitButton(MediaButtonState.RUNNING);

        // The controller is stopped but not destroyed, so playback keeps going, and deliver() runs
        // whatever the screen sent to the service on leaving.
        controller.pause().stop();
        deliver();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(app.getString(R.string.playing_), shadowOf(notification).getContentTitle().toString());
        // It reopens the player on the recording.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), reopen.getComponent().getClassName());
        // The notification's intent carries the same recording URI as the intent that opened the
        // screen.
        assertEquals(libraryIntent().getData(), reopen.getData());
        assertTrue(player.progressListener.isPlaying());

        // Back on the screen, the notification goes.
        controller.start();
        deliver();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    /**
     * An IOException registered for the file makes its first play fail and shows the error panel.
     * After clearing it and retrying, the file plays. Deleting the file and reopening then closes
     * the screen with a toast.
     */
    @Test
    public void aFileThatFailsToPlayOffersRetryWhichPlaysItOnceItOpensAndAMissingOneClosesTheScreen() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, fileUri, null), new IOException("corrupt"));
        open(libraryIntent());
        click(player.playButton);
        View noConnection = activity.findViewById(R.id.fragment_player_viewgroup_no_connection);
        await(() -> {
            deliver();
            return noConnection.getVisibility() == View.VISIBLE;
        });
        assertEquals(app.getString(R.string.file_is_corrupted_or_missing),
                ((TextView) activity.findViewById(R.id.fragment_player_textview_no_connection_message)).getText().toString());
        View controls = activity.findViewById(R.id.fragment_player_viewgroup_mediaButtonHolder);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // The file opens again: the next play opens it anew.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, fileUri, null), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        click(activity.findViewById(R.id.fragment_player_button_retry));
        await(() -> player.playButton.isEnabled() && controls.getVisibility() == View.VISIBLE);
        click(player.playButton);
        awaitButton(MediaButtonState.RUNNING);
        assertTrue(player.progressListener.isPlaying());

        assertTrue(new File(fileUri.getPath()).delete());
        // The old screen is ended before a new one opens, so the controller and activity fields
        // always point at the live screen.
        controller.pause().stop().destroy();
        open(libraryIntent(), false);
        await(() -> activity.isFinishing());
        assertEquals(app.getString(R.string.file_is_corrupted_or_missing), ShadowToast.getTextOfLatestToast());
    }

    /** A recording kept on Drive alone: the local Drive server holds it for the sync account. */
    private Intent remoteRecording(boolean onServer) throws Exception {
        // Brings up the local Drive server, adds the account, marks Wi-Fi as connected, makes the
        // account the sync account, and uploads a 3-byte file through the Drive client. With
        // onServer false, the file is deleted again so its stored download URL leads nowhere.
        drive = new LocalDriveServer();
        // The system property points the Drive client at the local server.
        System.setProperty("drive.root.url", drive.getRootUrl());
        Account account = new Account("user@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SyncSettings.getInstance(app).setAccount(account, true);
        Drive client = GoogleDriveAuthenticator.buildDriveService(app, GoogleDriveAuthenticator.buildCredential(app, account));
        com.google.api.services.drive.model.File file = client.files().insert(
                new com.google.api.services.drive.model.File().setTitle("Remote.m4a"),
                new ByteArrayContent("audio/mp4", new byte[]{1, 2, 3})).execute();
        if (!onServer) {
            client.files().delete(file.getId()).execute();
        }
        ContentValues values = new ContentValues();
        values.put("recording_title", "Remote");
        values.put("_display_name", "Remote.m4a");
        // The recording's data is the Drive download URL rather than a local path, and the row has
        // no category.
        values.put("_data", file.getDownloadUrl());
        values.put("mime_type", "audio/mp4");
        values.put("recording_date_added", 2000L);
        values.put("recording_duration", DURATION);
        long id = ContentUris.parseId(resolver.insert(RecordingsContract.contentUri, values));
        return new Intent(Intent.ACTION_VIEW, RecordingsContract.recordingUri(String.valueOf(id)), app, PlayerActivity.class);
    }

    /**
     * A recording with a Drive URL as its data opens with its title, hides sharing, and plays with
     * the sync account's bearer token in the request headers.
     */
    @Test
    public void aDriveRecordingPlaysWithTheSyncAccountsToken() throws Exception {
        // The stream with its headers, as the service opens it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        open(remoteRecording(true));
        assertEquals("Remote", activity.getTitle().toString());
        // No waveform and no sharing for a file that is not on the device.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_share).isVisible());

        playsWithTheAccountsToken();
    }

    /** Play: the playback service is handed the sync account's token. */
    private void playsWithTheAccountsToken() throws Exception {
        click(player.playButton);
        awaitButton(MediaButtonState.RUNNING);
        @SuppressWarnings("unchecked")
        Map<String, String> headers = (Map<String, String>) lastPlay.getSerializableExtra("EXTRA_MEDIA_HEADERS");
        assertNotNull(headers);
        // The header value is "Bearer " followed by the token that the player's sync helper holds.
        assertEquals("Bearer " + player.syncHelper.getAuthToken(), headers.get("Authorization"));
    }

    /**
     * Opened with no active network, the Drive recording shows the error panel with play disabled.
     * Once the saved network comes back, retry enables play, and it plays with the token.
     */
    @Test
    public void aDriveRecordingOpenedOfflineIsAuthorisedByRetry() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        Intent intent = remoteRecording(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network from remoteRecording is kept so it can be put back before the
        // retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        open(intent, false);
        View noConnection = activity.findViewById(R.id.fragment_player_viewgroup_no_connection);
        await(() -> noConnection.getVisibility() == View.VISIBLE);
        assertFalse(player.playButton.isEnabled());

        shadowOf(cm).setActiveNetworkInfo(online);
        click(activity.findViewById(R.id.fragment_player_button_retry));
        await(() -> player.playButton.isEnabled());
        playsWithTheAccountsToken();
    }

    /**
     * The uploaded file is deleted before the screen opens, so the screen finishes with a toast
     * that names the recording as deleted from the server.
     */
    @Test
    public void aDriveRecordingGoneFromTheServerClosesTheScreen() throws Exception {
        open(remoteRecording(false), false);
        await(() -> activity.isFinishing());
        assertEquals(app.getString(R.string._s_was_deleted_from_the_server, "Remote"), ShadowToast.getTextOfLatestToast());
    }
}
