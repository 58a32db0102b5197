/*
 * Drives HomeActivity under Robolectric over rows that setUp inserts into the real providers:
 * three categories and three recordings, each backed by a small generated WAV file. Each test
 * starts the screen and waits for the library fragment's adapter. It then works the grid, the
 * drawer list, the action mode, popups and dialogs. It checks the titles shown, the activities
 * started, or the intents sent to AudioManagementService; handleNextRequest can run those
 * in-process so their provider changes can be read back. await idles the main looper until a
 * condition holds, and the categories test shares it. setUp resets promo singletons and the static
 * volume set; tearDown destroys the activity, turns sync off and clears its account.
 */
package com.ls.iris.apps.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.calveria.stub.BastionServer;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.sync.SyncStatus;
import com.ls.iris.apps.recorder.utils.PromoCallback;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.apps.recorder.utils.PromoHelperTest;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageType;
import com.ls.iris.common.StorageVolume;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The home screen from the start: licence dialog, library grid over the provider's rows, drawer and
 * source filters, the player's intent and the actions handed to AudioManagementService.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Application app;
    private ContentResolver resolver;
    /**
     * Folder under the app's files directory that holds the WAV files the recording rows point to.
     */
    private File dir;
    /**
     * Row ids from setUp. Meeting is starred and in Work (A), Shopping is in Home (B), and Idea
     * has no category.
     */
    private long categoryA;
    private long categoryB;
    private long starredInA;
    private long inB;
    private long uncategorized;
    /**
     * Set by start; tearDown destroys only what a test started.
     */
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Drops feature ownership granted by an earlier test.
        PromoHelperTest.resetSingletons();
        // The volume set is static and may still name an earlier test's storage.
        Environment.getVolumes().clear();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        dir = new File(app.getFilesDir(), "rec");
        dir.mkdirs();
        categoryA = insertCategory("Work", 0xFF3366CC, 0);
        categoryB = insertCategory("Home", 0xFFCC6633, 1);
        // Travel gets no recordings, which makes it the empty category in the drawer.
        insertCategory("Travel", 0xFF33CC66, 2);
        // Dates added of 100, 200 and 300 put Idea first and Meeting last in the grid, which lists
        // the newest first.
        starredInA = insertRecording("Meeting", fileUri("meeting.wav"), categoryA, 1, null, 100);
        inB = insertRecording("Shopping", fileUri("shopping.wav"), categoryB, 0, null, 200);
        uncategorized = insertRecording("Idea", fileUri("idea.wav"), null, 0, null, 300);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Some tests turn sync on or set an account; both are undone here.
        SyncSettings sync = SyncSettings.getInstance(app);
        sync.setSyncEnabled(false, false);
        sync.setAccount(null, false);
    }

    /** A short 8 kHz mono 16-bit WAV file, for the grid's waveform thumbnail. */
    private String fileUri(String name) throws Exception {
        File file = new File(dir, name);
        // 800 samples of 2 bytes make a 1600-byte data chunk. The buffer is 44 + 1600 = 1644 bytes
        // and the RIFF size is 36 + 1600 = 1636.
        int samples = 800;
        // WAV header fields are little-endian, hence the byte order.
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 2 * samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVE".getBytes());
        // PCM format 1, one channel, 8000 Hz; byte rate 16000 = 8000 samples per second × 2 bytes,
        // block align 2, 16 bits per sample.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // A sine wave of amplitude 8000, so the waveform thumbnail has a shape to draw.
            wav.putShort((short) (Math.sin(i / 10.0) * 8000));
        }
        java.nio.file.Files.write(file.toPath(), wav.array());
        // Returns a file: URI string, which the rows store in _data.
        return file.toURI().toString();
    }

    private long insertCategory(String name, int color, int order) {
        ContentValues values = new ContentValues();
        values.put("category_name", name);
        values.put("category_color", color);
        values.put("category_order", order);
        return ContentUris.parseId(resolver.insert(CategoriesContract.contentUri, values));
    }

    private long insertRecording(String title, String data, Long categoryId, int bookmark, Integer syncStatus,
                                 long dateAdded) {
        ContentValues values = new ContentValues();
        values.put("recording_title", title);
        // The display name is the text after the last '/': "meeting.wav" for a file URI, "abc" for
        // the Drive URL.
        values.put("_display_name", data.substring(data.lastIndexOf('/') + 1));
        values.put("_data", data);
        values.put("recording_date_added", dateAdded);
        values.put("recording_duration", 1000L);
        values.put("recording_bookmark", bookmark);
        // A null category or sync status is put as null, so the row stores NULL in that column.
        values.put("recording_category_id", categoryId);
        values.put("recording_cloud_sync_status", syncStatus);
        return ContentUris.parseId(resolver.insert(RecordingsContract.contentUri, values));
    }

    /** Runs the main looper until the condition holds (10 s at most); the categories test uses it too. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, and the loop sleeps between checks so work on other
        // threads can post its results to the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the condition holds runs anything its change posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HomeActivity start() throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity activity = controller.get();
        // The library's adapter is set only after the first load. Until then titles would report
        // an empty grid.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return library(activity).adapter != null;
            }
        });
        return activity;
    }

    private static RecordLibraryFragment library(HomeActivity activity) {
        return (RecordLibraryFragment) activity.getFragmentManager().findFragmentById(R.id.activity_home_fragment_library);
    }

    /** The titles the grid shows, in order. */
    private static List<String> titles(HomeActivity activity) {
        ListAdapter adapter = library(activity).gridView.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Column 6 of the grid's cursor holds the recording title; the helper depends on that
            // column position.
            titles.add(((Cursor) adapter.getItem(i)).getString(6));
        }
        return titles;
    }

    private static List<String> list(String... titles) {
        List<String> list = new ArrayList<>();
        for (String title : titles) {
            list.add(title);
        }
        return list;
    }

    private void awaitTitles(final HomeActivity activity, final List<String> expected) throws Exception {
        try {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return titles(activity).equals(expected);
                }
            });
        } catch (AssertionError e) {
            assertEquals(expected, titles(activity));
        }
    }

    /** The next request the screen sent to AudioManagementService. */
    private static Intent nextRequest() {
        // Idling first lets any posted startService calls happen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Skips started services that are not AudioManagementService. If no such request was sent,
        // the loop reaches a null intent and the call on it throws.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!AudioManagementService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Runs the next request the screen sent to AudioManagementService. */
    private static void handleNextRequest() {
        // Builds the IntentService in-process and handles the intent synchronously, so the
        // provider change is visible as soon as this returns.
        Robolectric.buildIntentService(AudioManagementService.class, nextRequest()).create().handleIntent();
    }

    /**
     * Depth-first search for the first EditText in the tree, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Cursor recording(long id) {
        // Columns: 0 title, 1 bookmark, 2 category id. The cursor is left on the row and open for
        // the caller.
        Cursor cursor = resolver.query(ContentUris.withAppendedId(RecordingsContract.contentUri, id),
                new String[] { "recording_title", "recording_bookmark", "recording_category_id" }, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void startShowsTheHomeScreenUnderTheLicenceDialog() throws Exception {
        HomeActivity activity = start();

        // The licence dialog is the latest one, shown over the already loaded grid, and it cannot
        // be cancelled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.license_error_title), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // Newest first: Idea (300), Shopping (200), Meeting (100).
        assertEquals(list("Idea", "Shopping", "Meeting"), titles(activity));

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button's handler has run after the idle, and the screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerEntriesSelectTheirRowsAndShowCounts() throws Exception {
        HomeActivity activity = start();
        CategoriesDrawerFragment drawer = (CategoriesDrawerFragment) activity.getFragmentManager()
                .findFragmentById(R.id.activity_home_fragment_drawer);
        final ListView list = drawer.getListView();
        // Fixed entries: recent, favourites, categories, uncategorised; then Work, Home, Travel and
        // the add-category footer.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The entries and their counts are awaited together, since the counts may fill in
                // after the entries appear.
                return list.getAdapter().getCount() == 8 && ((DrawerItem) list.getItemAtPosition(0)).count == 3;
            }
        });
        // Counts for the first seven entries: recent 3, favourites 1 (Meeting), categories 0,
        // uncategorised 1 (Idea), Work 1, Home 1, Travel 0.
        int[] counts = new int[7];
        for (int i = 0; i < 7; i++) {
            counts[i] = ((DrawerItem) list.getItemAtPosition(i)).count;
        }
        assertEquals("[3, 1, 0, 1, 1, 1, 0]", java.util.Arrays.toString(counts));
        // Work's entry carries its stored colour.
        assertEquals(0xFF3366CC, ((DrawerItem) list.getItemAtPosition(4)).color);

        List<List<String>> expected = new ArrayList<>();
        expected.add(list("Idea", "Shopping", "Meeting"));
        expected.add(list("Meeting"));
        // A click on position 2 is expected to leave favourites' list, Meeting, on the grid.
        expected.add(list("Meeting"));
        expected.add(list("Idea"));
        expected.add(list("Meeting"));
        expected.add(list("Shopping"));
        expected.add(list());
        // Clicks run over positions 1 to 6 and end at 0, so the recent entry is the last one
        // chosen. expected is indexed by position.
        for (int position : new int[] { 1, 2, 3, 4, 5, 6, 0 }) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position,
                    list.getItemIdAtPosition(position));
            awaitTitles(activity, expected.get(position));
            // Travel, at position 6, has no recordings, so the empty view shows the category's
            // empty text.
            if (position == 6) {
                TextView empty = (TextView) activity.findViewById(android.R.id.empty);
                assertEquals(View.VISIBLE, empty.getVisibility());
                assertEquals(app.getString(R.string.You_have_no_items_in_this_category_), empty.getText().toString());
            }
        }
        // The remembered value after the recent entry was chosen last.
        assertEquals(-100, com.ls.iris.apps.recorder.utils.CategoriesHelper.getLastUsedId(activity));

        // The footer opens the categories screen to add one.
        list.getChildAt(list.getChildCount() - 1).performClick();
        // The footer starts a screen with ACTION_INSERT on the categories URI, which opens the
        // categories screen in text entry.
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(CategoriesContract.contentUri, add.getData());

        // The last entry is remembered: a new start shows the favourites again.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        // Favourites was chosen just before this. The restarted screen reads the remembered entry
        // and shows only Meeting.
        controller.pause().stop().destroy();
        awaitTitles(start(), list("Meeting"));
    }

    @Test
    public void drawerCountsWhatTheListShowsWhileSyncIsOnWithoutAnAccount() throws Exception {
        // Sync is on and no account is set.
        SyncSettings.getInstance(app).setSyncEnabled(true, false);
        // A starred, synced row in Work that lives only on Drive. The grid leaves it out, and the
        // counts below match the ones without it.
        insertRecording("Remote", "https://drive.example/abc", categoryA, 1, SyncStatus.SYNCED.statusCode, 50);
        HomeActivity activity = start();
        awaitTitles(activity, list("Idea", "Shopping", "Meeting"));
        final ListView list = ((CategoriesDrawerFragment) activity.getFragmentManager()
                .findFragmentById(R.id.activity_home_fragment_drawer)).getListView();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for counts above zero in the recent, favourites and Work entries before
                // reading them.
                return list.getAdapter().getCount() == 8 && ((DrawerItem) list.getItemAtPosition(0)).count > 0
                        && ((DrawerItem) list.getItemAtPosition(1)).count > 0 && ((DrawerItem) list.getItemAtPosition(4)).count > 0;
            }
        });
        int[] counts = new int[7];
        for (int i = 0; i < 7; i++) {
            counts[i] = ((DrawerItem) list.getItemAtPosition(i)).count;
        }
        assertEquals("[3, 1, 0, 1, 1, 1, 0]", java.util.Arrays.toString(counts));
    }

    @Test
    public void footerAtTheCategoryLimitKeepsTheSelection() throws Exception {
        // Categories 3 to 19 bring the total to 20 with Work, Home and Travel. The drawer then has
        // 4 fixed entries, 20 categories and the footer, 25 in all.
        for (int i = 3; i < 20; i++) {
            insertCategory("Category " + i, 0xFF336699, i);
        }
        HomeActivity activity = start();
        final ListView list = ((CategoriesDrawerFragment) activity.getFragmentManager()
                .findFragmentById(R.id.activity_home_fragment_drawer)).getListView();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 25;
            }
        });
        // Selects favourites, which the footer tap must not replace.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        awaitTitles(activity, list("Meeting"));

        // The footer is a notice now: a tap on it is not remembered as the selection.
        list.performItemClick(list.getAdapter().getView(24, null, list), 24, list.getItemIdAtPosition(24));
        // Still the value stored while favourites is selected.
        assertEquals(-99, com.ls.iris.apps.recorder.utils.CategoriesHelper.getLastUsedId(activity));
    }

    /** The unlock service stand-in, set to paid by this test: the install owns the feature. */
    private void own(String feature) throws Exception {
        PromoHelperTest.own(app, feature);
    }

    @Test
    public void adBannerShowsUntilNoAdsIsUnlocked() throws Exception {
        HomeActivity activity = start();
        // The banner shows while the no-ads feature is not owned.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_home_adview_banner).getVisibility());
        // Destroyed here because start replaces controller.
        controller.pause().stop().destroy();

        own("FEATURE_NO_ADS");
        activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_home_adview_banner).getVisibility());
    }

    @Test
    public void moveToTheCardAsksAboutAClashAndSkipMovesTheRest() throws Exception {
        // A card folder that already holds Recordings/meeting.wav, so moving Meeting clashes by
        // file name.
        File card = new File(app.getCacheDir(), "card");
        new File(card, "Recordings").mkdirs();
        new File(card, "Recordings/meeting.wav").createNewFile();
        // The card volume is built by reflection through its (path, root) constructor.
        Constructor<StorageVolume> constructor = StorageVolume.class.getDeclaredConstructor(String.class, File.class);
        constructor.setAccessible(true);
        StorageVolume secondary = constructor.newInstance(card.getPath(), card);
        // A fixed USB volume: the one kind of second volume the app may write on this Android version.
        ReflectionHelpers.setField(secondary, "type", StorageType.USB);
        Environment.getPrimaryVolume();
        Environment.getVolumes().add(secondary);
        // StatFs for the card reports 100000 blocks total, free and available, so the move has
        // room.
        ShadowStatFs.registerStats(card, 100000, 100000, 100000);
        try {
            own("FEATURE_SDCARD");
            HomeActivity activity = start();
            RecordLibraryFragment fragment = library(activity);
            // Shopping (position 1) and Meeting (position 2) are checked, and only Meeting
            // clashes.
            fragment.gridView.setItemChecked(1, true);
            fragment.gridView.setItemChecked(2, true);
            // The grid's action mode sits in AbsListView's private field and is read by reflection
            // to click its items.
            ActionMode mode = ReflectionHelpers.getField(fragment.gridView, "mChoiceActionMode");
            new RecordActionModeCallback(fragment).onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_move_to_external));
            // Waits for the clash dialog with a visible neutral button.
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                            && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL) != null
                            && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE;
                }
            });
            AlertDialog clash = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.Skip), clash.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
            clash.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // Skip leaves Meeting where it is. The request carries only Shopping's id and sends it
            // away from primary storage.
            Intent move = nextRequest();
            assertEquals("[" + inB + "]", java.util.Arrays.toString(move.getLongArrayExtra(AudioManagementService.EXTRA_AUDIO_ID_ARRAY)));
            assertFalse(move.getBooleanExtra(AudioManagementService.EXTRA_TO_PRIMARY_STORAGE, true));
        } finally {
            // The static volume set loses the card even when an assertion fails.
            Environment.getVolumes().remove(secondary);
        }
    }

    @Test
    public void itemMenuDeletesOneRecordingAfterConfirming() throws Exception {
        HomeActivity activity = start();
        RecordLibraryFragment fragment = library(activity);
        // Builds the view for position 0, Idea, apart from the grid; its menu button still acts on
        // that row.
        View item = fragment.adapter.getView(0, null, fragment.gridView);
        item.findViewById(R.id.grid_item_recording_imageview_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the recording by its title.
        assertEquals(app.getString(R.string.do_you_really_want_to_delete_0_record_, "Idea"),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent delete = nextRequest();
        assertEquals(AudioManagementService.ACTION_AUDIO_FILES_DELETE, delete.getAction());
        // The request carries only Idea's id.
        assertEquals("[" + uncategorized + "]",
                java.util.Arrays.toString(delete.getLongArrayExtra(AudioManagementService.EXTRA_AUDIO_ID_ARRAY)));
    }

    @Test
    public void shareOnARowWhoseFileIsMissingShowsTheMessage() throws Exception {
        // Idea's file is removed before start. Its row still shows, but sharing finds no file.
        new File(dir, "idea.wav").delete();
        HomeActivity activity = start();
        RecordLibraryFragment fragment = library(activity);
        View item = fragment.adapter.getView(0, null, fragment.gridView);
        item.findViewById(R.id.grid_item_recording_imageview_share).performClick();
        assertEquals(app.getString(R.string.The_file_doesnt_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensTheRecordAndCategoriesScreens() throws Exception {
        HomeActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_record);
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        // The record screen is opened with the action that starts recording.
        assertEquals(RecordActivity.ACTION_START_RECORD, record.getAction());

        shadowOf(activity).clickMenuItem(R.id.action_categories);
        Intent categories = shadowOf(activity).getNextStartedActivity();
        // As the system does, the type comes from the provider.
        categories.setDataAndType(categories.getData(), categories.resolveType(app));
        assertEquals(CategoriesActivity.class.getName(),
                app.getPackageManager().resolveActivity(categories, 0).activityInfo.name);
    }

    @Test
    public void gridFollowsChangesInTheProvider() throws Exception {
        HomeActivity activity = start();
        // Lecture, dated 400, is the newest and goes first once the provider reports the insert.
        insertRecording("Lecture", fileUri("lecture.wav"), null, 0, null, 400);
        awaitTitles(activity, list("Lecture", "Idea", "Shopping", "Meeting"));
        // Deleting every recording empties the grid.
        resolver.delete(RecordingsContract.contentUri, null, null);
        awaitTitles(activity, list());
    }

    /** Sync on with an account, and one recording that is on Drive only. */
    private void syncOnWithARemoteRecording() {
        // The account is added to the shadow AccountManager before SyncSettings is given it.
        Account account = new Account("someone@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        SyncSettings sync = SyncSettings.getInstance(app);
        sync.setAccount(account, true);
        sync.setSyncEnabled(true, false);
        // A synced row whose only copy is a Drive URL, dated 50 so it sorts last.
        insertRecording("Remote", "https://drive.example/abc", null, 0, SyncStatus.SYNCED.statusCode, 50);
    }

    @Test
    public void sourceFilterSelectsLocalAndRemoteRowsWhileSyncIsOn() throws Exception {
        syncOnWithARemoteRecording();
        // Shopping is marked synced too, so it is both on the device and on Drive.
        resolver.update(ContentUris.withAppendedId(RecordingsContract.contentUri, inB), syncStatus(SyncStatus.SYNCED), null, null);

        HomeActivity activity = start();
        awaitTitles(activity, list("Idea", "Shopping", "Meeting", "Remote"));
        // LOCAL shows the three files on the device, REMOTE the two synced rows, and REMOTE_ONLY
        // the Drive-only row.
        activity.onNavigationItemSelected(SourceFilter.LOCAL.ordinal(), 0);
        awaitTitles(activity, list("Idea", "Shopping", "Meeting"));
        activity.onNavigationItemSelected(SourceFilter.REMOTE.ordinal(), 0);
        awaitTitles(activity, list("Shopping", "Remote"));
        activity.onNavigationItemSelected(SourceFilter.REMOTE_ONLY.ordinal(), 0);
        awaitTitles(activity, list("Remote"));
        activity.onNavigationItemSelected(SourceFilter.ALL.ordinal(), 0);
        awaitTitles(activity, list("Idea", "Shopping", "Meeting", "Remote"));
    }

    @Test
    public void keepOnDeviceFollowsTheSelection() throws Exception {
        syncOnWithARemoteRecording();
        HomeActivity activity = start();
        awaitTitles(activity, list("Idea", "Shopping", "Meeting", "Remote"));
        RecordLibraryFragment fragment = library(activity);

        // Idea (position 0) and Remote (position 3) are checked.
        fragment.gridView.setItemChecked(0, true);
        fragment.gridView.setItemChecked(3, true);
        ActionMode mode = ReflectionHelpers.getField(fragment.gridView, "mChoiceActionMode");
        // Keep on device is offered while Remote, which is not on the device, is checked.
        assertTrue(mode.getMenu().findItem(R.id.action_keep_on_device).isVisible());
        // Only the file on the device is left: it is kept there already.
        fragment.gridView.setItemChecked(3, false);
        assertFalse(mode.getMenu().findItem(R.id.action_keep_on_device).isVisible());
        assertTrue(mode.getMenu().findItem(R.id.action_do_not_keep_on_device).isVisible());
    }

    private static ContentValues syncStatus(SyncStatus status) {
        ContentValues values = new ContentValues();
        values.put("recording_cloud_sync_status", status.statusCode);
        return values;
    }

    @Test
    public void tapOpensTheRecordingInThePlayer() throws Exception {
        HomeActivity activity = start();
        RecordLibraryFragment fragment = library(activity);
        // Position 2 is Meeting, the oldest.
        View item = fragment.adapter.getView(2, null, fragment.gridView);

        // The id passed is Meeting's row id, and the player's data URI is built from it.
        fragment.gridView.performItemClick(item, 2, starredInA);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(RecordingsContract.recordingUri(String.valueOf(starredInA)), intent.getData());
        // The player is given the recording's category name and colour, here Work's.
        assertEquals("Work", intent.getStringExtra(PlayerActivity.EXTRA_CATEGORY_NAME));
        assertEquals(0xFF3366CC, intent.getIntExtra(PlayerActivity.EXTRA_CATEGORY_COLOR, 0));
    }

    @Test
    public void actionsReachAudioManagementService() throws Exception {
        HomeActivity activity = start();
        RecordLibraryFragment fragment = library(activity);
        RecordActionModeCallback callback = new RecordActionModeCallback(fragment);
        // Drains the services the start requested, so handleNextRequest sees only the requests
        // sent below.
        while (shadowOf(app).getNextStartedService() != null) {
            // drops what the start asked for
        }

        // Star from the grid item: Idea is at position 0.
        View item = fragment.adapter.getView(0, null, fragment.gridView);
        // Idea's star button sends the bookmark request, which handleNextRequest then runs.
        item.findViewById(R.id.grid_item_recording_imageview_star).performClick();
        handleNextRequest();
        // Idea's bookmark column is now 1.
        assertEquals(1, recording(uncategorized).getInt(1));

        // Rename the checked item: Shopping is at position 1.
        fragment.gridView.setItemChecked(1, true);
        // Checking an item starts the grid's choice action mode, which is read again after each
        // check.
        ActionMode mode = ReflectionHelpers.getField(fragment.gridView, "mChoiceActionMode");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_rename));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's text field is found by tree search and given the new title.
        findEditText(rename.getWindow().getDecorView()).setText("Groceries");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        handleNextRequest();
        assertEquals("Groceries", recording(inB).getString(0));

        // Move the checked item to category Home: rows are add-new, Uncategorized, Work, Home.
        fragment.gridView.setItemChecked(2, true);
        mode = ReflectionHelpers.getField(fragment.gridView, "mChoiceActionMode");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_category_change));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = chooser.getListView();
        // Row 3 of the chooser is Home, and its row id is passed as categoryB.
        choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, categoryB);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        handleNextRequest();
        // Meeting now belongs to Home.
        assertEquals(categoryB, recording(starredInA).getLong(2));

        // Share and transcribe the checked item: the share chooser and the transcribe screen open.
        fragment.gridView.setItemChecked(1, true);
        mode = ReflectionHelpers.getField(fragment.gridView, "mChoiceActionMode");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_share));
        // The started activity is a chooser; the SEND intent is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is the recording's content URI, built from Shopping's id.
        assertEquals(Uri.withAppendedPath(RecordingsContract.contentUri, String.valueOf(inB)),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_transcribe));
        Intent transcribe = shadowOf(activity).getNextStartedActivity();
        assertEquals(TranscribeActivity.class.getName(), transcribe.getComponent().getClassName());
        // The transcribe screen receives a one-element list holding Shopping's recording URI.
        assertEquals("[" + RecordingsContract.recordingUri(String.valueOf(inB)) + "]",
                String.valueOf(transcribe.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        mode.finish();

        // Delete the checked item after confirming: a progress dialog stays up until the service reports.
        fragment.gridView.setItemChecked(0, true);
        mode = ReflectionHelpers.getField(fragment.gridView, "mChoiceActionMode");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent delete = nextRequest();
        assertEquals(AudioManagementService.ACTION_AUDIO_FILES_DELETE, delete.getAction());
        assertEquals("[" + uncategorized + "]",
                java.util.Arrays.toString(delete.getLongArrayExtra(AudioManagementService.EXTRA_AUDIO_ID_ARRAY)));
        // After the confirm, the latest dialog is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Sends the completion broadcast synchronously with success set. The progress dialog is
        // closed when the call returns.
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcastSync(
                new Intent("com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILES_DELETE_COMPLETED")
                        .putExtra(AudioManagementService.EXTRA_SUCCESS, true));
        assertFalse(progress.isShowing());
    }
}
