/*
 * Runs the recorder's audio management service end to end under Robolectric. Each test calls a
 * static start method, which queues an intent; runStartedServices takes the queued intents in
 * order, hands those for this service straight to its worker method, idles the main looper after
 * each and puts aside intents for other services. Results are read back from the local broadcasts
 * caught in setUp, from provider rows and tags, and from files in the external Recordings folder.
 * Storage volumes and sync settings are static, so tests that change them undo the change in a
 * finally block.
 */
package com.ls.iris.apps.recorder.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.sync.PinStatus;
import com.ls.iris.apps.recorder.sync.RecordingsDownloadService;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioManagementServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Local broadcasts in arrival order; lastBroadcast searches them from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Intents addressed to other services, kept so a test can check what was handed on.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * Built anew in setUp with onCreate run; its worker method is called directly, not from a
     * worker thread.
     */
    private AudioManagementService service;
    private File recordings;

    @Before
    public void setUp() {
        // Intents already queued, e.g. while the application started, would otherwise be replayed
        // by the first runStartedServices.
        shadowOf(app).clearStartedServices();
        // The volume set is static and may still name an earlier test's storage.
        Environment.getVolumes().clear();
        // The folder the tests expect recordings in; made here so files can be written before the
        // service runs.
        recordings = new File(android.os.Environment.getExternalStorageDirectory(), "Recordings");
        recordings.mkdirs();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { AudioManagementService.ACTION_AUDIO_FILE_ADDED,
                AudioManagementService.ACTION_AUDIO_FILE_RENAME_COMPLETED,
                AudioManagementService.ACTION_AUDIO_FILES_DELETE_COMPLETED,
                AudioManagementService.ACTION_BROADCAST_FILES_MOVING,
                AudioManagementService.ACTION_AUDIO_FILES_MOVE_COMPLETED }) {
            filter.addAction(action);
        }
        // Local broadcasts are delivered from the main looper, which is why the worker loop idles
        // it after each intent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioManagementService.class).create().get();
    }

    /** Hands every intent sent to the service to its worker, in order, as IntentService does. */
    private void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so intents queued while one is being handled are taken
        // in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioManagementService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onHandleIntent(intent);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                // Not run: the keep-on-device test checks that a download was handed to its
                // service.
                otherServices.add(intent);
            }
        }
    }

    private Intent lastBroadcast(String action) {
        // Newest first, so after several operations of the same kind the latest result is checked;
        // none at all fails the test.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** A finished recording, as the engine leaves it, added the way the engine adds it. */
    private long addRecording(String title, TagsCollection2 tags) throws Exception {
        // Written under the temporary name "recording_<title>.m4a"; the first test checks that the
        // service moves it to "<title>.m4a".
        File recorded = new File(recordings, "recording_" + title + ".m4a");
        Files.write(("audio of " + title).getBytes(StandardCharsets.UTF_8), recorded);
        // The 12000 comes back as recording_duration in the first test.
        AudioManagementService.startAddRecording(app, recorded, title, 12000, -1, false, tags);
        runStartedServices();
        // The new row's id, read from the added broadcast; -1 if the extra is absent.
        return lastBroadcast(AudioManagementService.ACTION_AUDIO_FILE_ADDED)
                .getLongExtra(AudioManagementService.EXTRA_AUDIO_ID, -1);
    }

    /**
     * Null when no row has the id, which the delete test relies on; columns are copied so a NULL
     * column reads back as null.
     */
    private ContentValues row(long id) {
        try (Cursor cursor = resolver.query(RecordingsContract.contentUri, null, "_id=?",
                new String[] { String.valueOf(id) }, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    private List<String> tags(long id) {
        List<String> tags = new ArrayList<>();
        // Ordered by position, so each list reads in time order.
        try (Cursor cursor = resolver.query(RecordingsContract.recordingTagsUri(String.valueOf(id)),
                new String[] { "_id", "tag_data", "position" }, null, null, "position")) {
            while (cursor.moveToNext()) {
                // Each tag as "id:label@position", e.g. "7:intro@1500"; the id part is what tag
                // rename and delete take.
                tags.add(cursor.getString(0) + ":" + cursor.getString(1) + "@" + cursor.getLong(2));
            }
        }
        return tags;
    }

    private static Tag tag(long time, String label) {
        Tag tag = new Tag(time);
        tag.setLabel(label);
        return tag;
    }

    @Test
    public void aFinishedRecordingBecomesALibraryRowWithItsChecksumAndTags() throws Exception {
        // Added out of order, 9000 before 1500; the checks expect them back ordered by position.
        TagsCollection2 tags = new TagsCollection2();
        tags.addTag(tag(9000, "question"));
        tags.addTag(tag(1500, "intro"));
        long id = addRecording("Memo", tags);

        File saved = new File(recordings, "Memo.m4a");
        assertTrue(saved.exists());
        assertFalse(new File(recordings, "recording_Memo.m4a").exists());
        assertEquals(saved, lastBroadcast(AudioManagementService.ACTION_AUDIO_FILE_ADDED)
                .getSerializableExtra(AudioManagementService.EXTRA_AUDIO_FILE));
        ContentValues row = row(id);
        assertEquals("Memo", row.getAsString("recording_title"));
        assertEquals("Memo.m4a", row.getAsString("_display_name"));
        // _data holds a file URI, not a plain path.
        assertEquals(saved.toURI().toString(), row.getAsString("_data"));
        // The checksum is the MD5 hex of the saved file's bytes.
        assertEquals(Files.asByteSource(saved).hash(Hashing.md5()).toString(), row.getAsString("recording_checksum"));
        assertEquals(12000L, (long) row.getAsLong("recording_duration"));
        // No category is set, so the column stays null.
        assertEquals(null, row.getAsLong("recording_category_id"));
        List<String> added = tags(id);
        assertEquals(2, added.size());
        assertTrue(added.get(0).endsWith(":intro@1500"));
        assertTrue(added.get(1).endsWith(":question@9000"));
    }

    @Test
    public void renamesTheFileAndRowAndRefusesANameThatIsTaken() throws Exception {
        long memo = addRecording("Memo", null);
        long other = addRecording("Other", null);

        AudioManagementService.startRename(app, memo, "Talk", false);
        runStartedServices();
        Intent done = lastBroadcast(AudioManagementService.ACTION_AUDIO_FILE_RENAME_COMPLETED);
        assertTrue(done.getBooleanExtra(AudioManagementService.EXTRA_SUCCESS, false));
        File talk = new File(recordings, "Talk.m4a");
        assertTrue(talk.exists());
        assertFalse(new File(recordings, "Memo.m4a").exists());
        assertEquals("Talk", row(memo).getAsString("recording_title"));
        assertEquals("Talk.m4a", row(memo).getAsString("_display_name"));
        assertEquals(talk.toURI().toString(), row(memo).getAsString("_data"));

        // A name already taken by another recording's file fails with a message and leaves that
        // row and file untouched.
        AudioManagementService.startRename(app, other, "Talk", false);
        runStartedServices();
        done = lastBroadcast(AudioManagementService.ACTION_AUDIO_FILE_RENAME_COMPLETED);
        assertFalse(done.getBooleanExtra(AudioManagementService.EXTRA_SUCCESS, true));
        assertEquals("Looks like a file with the same name already exists",
                done.getCharSequenceExtra(AudioManagementService.EXTRA_MESSAGE).toString());
        assertEquals("Other", row(other).getAsString("recording_title"));
        assertTrue(new File(recordings, "Other.m4a").exists());
    }

    @Test
    public void renamingARecordingWithoutAnExtensionAddsNoDot() throws Exception {
        // Inserted straight into the provider: a local file with no extension, and a second row
        // whose _data is a remote URL.
        File bare = new File(recordings, "Memo");
        Files.write("audio".getBytes(StandardCharsets.UTF_8), bare);
        ContentValues values = new ContentValues();
        values.put("_display_name", "Memo");
        values.put("recording_title", "Memo");
        values.put("recording_date_added", 1L);
        values.put("_data", bare.toURI().toString());
        long local = ContentUris.parseId(resolver.insert(RecordingsContract.contentUri, values));
        // The same values are reused, so only the name and _data differ; both rows keep the title
        // "Memo".
        values.put("_display_name", "Cloud");
        values.put("_data", "https://drive.example/Cloud");
        long cloud = ContentUris.parseId(resolver.insert(RecordingsContract.contentUri, values));

        AudioManagementService.startRename(app, local, "Talk", false);
        // Both renames are queued, then handled in order by one runStartedServices.
        AudioManagementService.startRename(app, cloud, "Song", false);
        runStartedServices();
        // The new name gets no trailing dot: "Talk", not "Talk.".
        assertTrue(new File(recordings, "Talk").exists());
        assertEquals("Talk", row(local).getAsString("_display_name"));
        // The remote row's display name changes though it has no local file.
        assertEquals("Song", row(cloud).getAsString("_display_name"));
    }

    @Test
    public void deletesTheFilesAndRowsOfTheGivenIds() throws Exception {
        long memo = addRecording("Memo", null);
        long kept = addRecording("Kept", null);

        // Only Memo's id is given; Kept's file and row must survive.
        AudioManagementService.startDeleteByIds(app, memo);
        runStartedServices();

        assertTrue(lastBroadcast(AudioManagementService.ACTION_AUDIO_FILES_DELETE_COMPLETED)
                .getBooleanExtra(AudioManagementService.EXTRA_SUCCESS, false));
        assertFalse(new File(recordings, "Memo.m4a").exists());
        assertEquals(null, row(memo));
        assertTrue(new File(recordings, "Kept.m4a").exists());
        assertNotNull(row(kept));
    }

    @Test
    public void starsAndSetsOrClearsTheCategory() throws Exception {
        long id = addRecording("Memo", null);
        ContentValues category = new ContentValues();
        category.put("category_name", "Work");
        long work = ContentUris.parseId(resolver.insert(CategoriesContract.contentUri, category));

        // Both changes are queued and handled in one pass.
        AudioManagementService.startSetStarred(app, id, true);
        AudioManagementService.startChangeCategory(app, new long[] { id }, work);
        runStartedServices();
        // Starring stores 1 in recording_bookmark.
        assertEquals(1L, (long) row(id).getAsLong("recording_bookmark"));
        assertEquals(work, (long) row(id).getAsLong("recording_category_id"));

        // -1 clears the category: the column goes back to null.
        AudioManagementService.startChangeCategory(app, new long[] { id }, -1);
        runStartedServices();
        assertEquals(null, row(id).getAsLong("recording_category_id"));
    }

    @Test
    public void renamesAndDeletesATag() throws Exception {
        TagsCollection2 tags = new TagsCollection2();
        tags.addTag(tag(1500, "intro"));
        tags.addTag(tag(9000, "question"));
        long id = addRecording("Memo", tags);
        // The first tag by position is intro at 1500; its id is the part before ":".
        String intro = tags(id).get(0).split(":")[0];

        // Renamed by tag id alone; the id and position stay, only the label changes.
        AudioManagementService.startTagRename(app, intro, "opening");
        runStartedServices();
        assertEquals(intro + ":opening@1500", tags(id).get(0));

        // Deleting takes both the recording id and the tag id; the other tag is kept.
        AudioManagementService.startTagDelete(app, String.valueOf(id), intro);
        runStartedServices();
        assertEquals(1, tags(id).size());
        assertTrue(tags(id).get(0).endsWith(":question@9000"));
    }

    @Test
    public void movesRecordingsToTheMemoryCardAndBack() throws Exception {
        // A folder under the cache directory, listed as a second volume.
        File card = new File(app.getCacheDir(), "card");
        StorageVolume secondary = insertCard(card);
        try {
            long id = addRecording("Memo", null);

            // false moves to the card and true moves back, as the checks after each call show.
            AudioManagementService.startMove(app, false, id);
            runStartedServices();
            File moved = new File(card, "Recordings/Memo.m4a");
            assertTrue(moved.exists());
            assertFalse(new File(recordings, "Memo.m4a").exists());
            assertEquals(moved.toURI().toString(), row(id).getAsString("_data"));
            // The moving broadcast lists the ids being moved, before the completion.
            assertEquals(id, lastBroadcast(AudioManagementService.ACTION_BROADCAST_FILES_MOVING)
                    .getLongArrayExtra(AudioManagementService.EXTRA_AUDIO_ID_ARRAY)[0]);
            Intent done = lastBroadcast(AudioManagementService.ACTION_AUDIO_FILES_MOVE_COMPLETED);
            // An empty set of failed ids means every recording moved.
            assertTrue(((HashSet<?>) done.getSerializableExtra(AudioManagementService.EXTRA_AUDIO_ID_ARRAY_FAILED)).isEmpty());

            AudioManagementService.startMove(app, true, id);
            runStartedServices();
            assertTrue(new File(recordings, "Memo.m4a").exists());
            assertFalse(moved.exists());
            assertEquals(new File(recordings, "Memo.m4a").toURI().toString(), row(id).getAsString("_data"));
        } finally {
            // The volume list is static; removing the card keeps it from leaking into later tests.
            Environment.getVolumes().remove(secondary);
        }
    }

    @Test
    public void aRecordingThatCannotBeMovedIsNamedInANotification() throws Exception {
        // A card whose recording folder cannot be made: the copy fails.
        File card = new File(app.getCacheDir(), "card");
        // An empty regular file at the card path means no folder can be made below it.
        Files.write(new byte[0], card);
        StorageVolume secondary = insertCard(card);
        try {
            long id = addRecording("Memo", null);

            AudioManagementService.startMove(app, false, id);
            runStartedServices();
            Intent done = lastBroadcast(AudioManagementService.ACTION_AUDIO_FILES_MOVE_COMPLETED);
            // The failed id is reported, and the file and row stay on internal storage.
            assertTrue(((HashSet<?>) done.getSerializableExtra(AudioManagementService.EXTRA_AUDIO_ID_ARRAY_FAILED)).contains(id));
            assertTrue(new File(recordings, "Memo.m4a").exists());
            assertEquals(new File(recordings, "Memo.m4a").toURI().toString(), row(id).getAsString("_data"));
            // The failure is posted as notification id 1.
            Notification failed = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(1);
            // The text counts the failures; the expanded text ends by naming each failed
            // recording.
            assertEquals("1 recording has not been moved", shadowOf(failed).getContentText());
            assertTrue(shadowOf(failed).getBigText().toString().endsWith("memory card:\nMemo"));
        } finally {
            Environment.getVolumes().remove(secondary);
        }
    }

    @Test
    public void aMoveOfADeletedRecordingStillEndsWithTheCompletionEvent() {
        // 404 names no row.
        AudioManagementService.startMove(app, false, 404L);
        // Handling the missing row may throw IllegalArgumentException; it is caught so the checks
        // below still run.
        try {
            runStartedServices();
        } catch (IllegalArgumentException expected) {
        }
        // A throw in runStartedServices skips its own idle, so pending broadcasts are delivered
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        Intent done = lastBroadcast(AudioManagementService.ACTION_AUDIO_FILES_MOVE_COMPLETED);
        // The completion arrives and reports no success.
        assertFalse(done.getBooleanExtra(AudioManagementService.EXTRA_SUCCESS, true));
    }

    /** A second volume, as the system lists a memory card. */
    private static StorageVolume insertCard(File card) throws Exception {
        // This constructor is not public, so reflection builds a volume for an arbitrary folder.
        Constructor<StorageVolume> constructor = StorageVolume.class.getDeclaredConstructor(String.class, File.class);
        constructor.setAccessible(true);
        StorageVolume volume = constructor.newInstance(card.getPath(), card);
        // Added to the static volume list; the caller must remove it again.
        Environment.getVolumes().add(volume);
        return volume;
    }

    /** Sync settings are a process singleton: the next getInstance reads this test's settings. */
    private static void resetSyncSettings() throws Exception {
        // Clears the static field, so the next getInstance builds the settings anew.
        Field instance = SyncSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void keepsACloudRecordingOnTheDeviceAndUndoesIt() throws Exception {
        // Reset before, so this test's preferences are read, and again after, so they are not kept
        // for later tests.
        resetSyncSettings();
        // Sync is turned on with an account, in the preferences file the sync settings read.
        app.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("sync.enabled", true)
                .putString(app.getString(R.string.key_preference_sync_accounts), "me@example.com")
                .commit();
        try {
            keepAndUndo();
        } finally {
            resetSyncSettings();
        }
    }

    private void keepAndUndo() throws Exception {
        ContentValues cloud = new ContentValues();
        cloud.put("_display_name", "Cloud.m4a");
        cloud.put("recording_title", "Cloud");
        cloud.put("recording_date_added", 1L);
        cloud.put("_data", "https://drive.example/Cloud.m4a");
        cloud.put("recording_cloud_id", "cloud-1");
        // A cloud row: remote URL in _data and a cloud id, with no local file.
        long id = ContentUris.parseId(resolver.insert(RecordingsContract.contentUri, cloud));

        AudioManagementService.startSaveToDevice(app, id);
        runStartedServices();
        // Saving marks the row SAVE_REQUESTED and hands a download to its own service.
        assertEquals(PinStatus.SAVE_REQUESTED.statusCode, (int) row(id).getAsInteger("recording_cloud_pin_status"));
        assertEquals(RecordingsDownloadService.class.getName(),
                otherServices.get(otherServices.size() - 1).getComponent().getClassName());

        AudioManagementService.startUnsaveFromDevice(app, id);
        runStartedServices();
        // Unsaving a row in SAVE_REQUESTED goes back to NONE.
        assertEquals(PinStatus.NONE.statusCode, (int) row(id).getAsInteger("recording_cloud_pin_status"));
        AudioManagementService.startUnsaveFromDevice(app, id);
        runStartedServices();
        // Unsaving again from NONE gives DO_NOT_SAVE_REQUESTED.
        assertEquals(PinStatus.DO_NOT_SAVE_REQUESTED.statusCode, (int) row(id).getAsInteger("recording_cloud_pin_status"));
    }
}
