/*
 * Drives the recording library provider through the Robolectric content resolver: inserts and
 * joined queries over recordings, categories and tags, serving a recording's audio file, batches,
 * deletes that clear references, the update timestamp, and how local edits, unlike sync-adapter
 * edits, feed the sync bookkeeping in SyncSettings. The helpers insertRecording and linkNewTag
 * create rows through the same URIs the tests then query, and statusOf and updatedOn read one
 * column back from a single-row URI. Tests that switch sync on write the SyncSettings preferences
 * first and then reset the sync singletons by reflection, so that the next getInstance reads those
 * preferences; tearDown resets them again so that no test sees another test's flags.
 */
package com.ls.iris.apps.recorder.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.nio.charset.StandardCharsets;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.sync.SyncStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordLibraryProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Fills the columns a recording needs, among them _display_name, without which the batch test
     * expects a constraint failure. A null categoryId leaves recording_category_id unset, so the
     * row has no category. _data is a file URI under a directory these tests never create, so
     * these rows have no audio file behind them.
     */
    private Uri insertRecording(String title, Long categoryId) {
        ContentValues values = new ContentValues();
        values.put("_display_name", title + ".m4a");
        values.put("_data", "file:/sdcard/Recordings/" + title + ".m4a");
        values.put("mime_type", "audio/mp4");
        values.put("recording_date_added", 1000L);
        values.put("recording_title", title);
        if (categoryId != null) values.put("recording_category_id", categoryId);
        return resolver.insert(RecordingsContract.contentUri, values);
    }

    @Test
    public void libraryRowsAreStoredJoinedAndCounted() {
        ContentValues category = new ContentValues();
        category.put("category_name", "Work");
        Uri categoryUri = resolver.insert(CategoriesContract.contentUri, category);
        // categoryIdFromUri returns the id as a string, so it is parsed to pass a long to
        // insertRecording.
        long categoryId = Long.parseLong(CategoriesContract.categoryIdFromUri(categoryUri));
        Uri first = insertRecording("first", categoryId);
        insertRecording("second", categoryId);
        insertRecording("third", null);
        ContentValues tag = new ContentValues();
        tag.put("tag_data", "intro");
        String tagId = TagsContract.tagIdFromUri(resolver.insert(TagsContract.contentUri, tag));
        ContentValues link = new ContentValues();
        String firstId = RecordingsContract.recordingIdFromUri(first);
        link.put("recording_id", firstId);
        link.put("tag_id", tagId);
        link.put("position", 1500);
        // Inserting a link through the recording's tags URI returns the URI of the linked tag, not
        // one for the link row.
        assertEquals(TagsContract.tagUri(tagId), resolver.insert(RecordingsContract.recordingTagsUri(firstId), link));

        // Rows are sorted by title, so "first" is the first row and "third", which has no
        // category, is the last; it still appears, with a null category_name.
        try (Cursor c = resolver.query(RecordingsContract.withCategoriesUri, new String[]{"_id", "recording_title", "category_name"}, null, null, "recording_title")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("first", c.getString(1));
            assertEquals("Work", c.getString(2));
            c.moveToLast();
            assertNull(c.getString(2));
        }
        try (Cursor c = resolver.query(RecordingsContract.recordingWithCategoriesUri(firstId), new String[]{"_id", "category_name"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(firstId, c.getString(0));
            assertEquals("Work", c.getString(1));
        }
        try (Cursor c = resolver.query(RecordingsContract.countInCategoriesUri, new String[]{"recording_category_id", "count(*)"}, null, null, "recording_category_id")) {
            // Two recordings are in Work and one has no category, so the counts come back in two
            // groups: Work's id, and null.
            assertEquals(2, c.getCount());
        }
        try (Cursor c = resolver.query(RecordingsContract.recordingTagsUri(firstId), new String[]{"_id", "tag_data", "position"}, null, null, null)) {
            c.moveToFirst();
            // On the recording's tags URI, _id is the tag's id, and position holds the value
            // stored on the link.
            assertEquals(tagId, c.getString(0));
            assertEquals(1500, c.getInt(2));
        }
        try (Cursor c = resolver.query(TagsContract.withRecordingsUri(), new String[]{"recording_title", "tag_data"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("first", c.getString(0));
        }
        // getType on a single recording returns the mime_type stored in its row.
        assertEquals("audio/mp4", resolver.getType(first));
    }

    @Test
    public void recordingIsSharedAsItsAudioFile() throws Exception {
        File audio = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.m4a");
        Files.write("aac data".getBytes(StandardCharsets.UTF_8), audio);
        ContentValues values = new ContentValues();
        values.put("_display_name", "shared.m4a");
        // _data points at a real file in the app's files directory, stored as a file URI.
        values.put("_data", audio.toURI().toString());
        values.put("mime_type", "audio/mp4");
        values.put("recording_date_added", 1000L);
        values.put("recording_title", "shared");
        Uri uri = resolver.insert(RecordingsContract.contentUri, values);

        assertEquals("audio/mp4", resolver.getType(uri));
        assertEquals("audio/*", resolver.getType(RecordingsContract.recordingUri("999")));
        InputStream in = resolver.openInputStream(uri);
        assertEquals("aac data", new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        in.close();
        try {
            // Opening for writing must throw UnsupportedOperationException; reaching fail() means
            // the recording could be written through.
            resolver.openOutputStream(uri);
            fail("recordings are shared read-only");
        } catch (UnsupportedOperationException expected) {
        }
    }

    /** Process-wide sync singletons hold the finished test's application and flags. */
    private static void resetSyncSettings() throws Exception {
        // Both classes must hold a static field named instance; if either lacks it,
        // getDeclaredField throws and the test fails. Setting the field to null makes the next
        // getInstance build a new object from the current preferences.
        for (String name : new String[]{"SyncSettings", "SyncFlagTracker"}) {
            Field instance = Class.forName("com.ls.iris.apps.recorder.sync." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void tearDown() throws Exception {
        resetSyncSettings();
    }

    private long statusOf(Uri uri) {
        try (Cursor c = resolver.query(uri, new String[]{"recording_cloud_sync_status"}, null, null, null)) {
            // The result of moveToFirst is not checked, so if the URI matches no row, getLong
            // throws instead of returning a value.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void localEditsAreTrackedForSyncButSyncAdapterEditsAreNot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sync is switched on and an account is set, so changes are recorded for sync.
        context.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE).edit().putBoolean("sync.enabled", true)
                .putString(context.getString(R.string.key_preference_sync_accounts), "user@example.com").commit();
        // The reset comes after the commit, so the SyncSettings object built next reads sync as
        // on.
        resetSyncSettings();
        ContentValues values = new ContentValues();
        values.put("_display_name", "a.m4a");
        values.put("recording_date_added", 1000L);
        values.put("recording_title", "a");
        values.put("recording_cloud_id", "cloud-a");
        values.put("recording_cloud_sync_status", SyncStatus.SYNCED.statusCode);
        // Both recordings are inserted as the sync adapter with status SYNCED, and differ only in
        // their cloud id, so whatever happens to each later comes from the edit alone.
        Uri local = resolver.insert(SyncAdapterUris.asSyncAdapter(RecordingsContract.contentUri), values);
        values.put("recording_cloud_id", "cloud-b");
        Uri remote = resolver.insert(SyncAdapterUris.asSyncAdapter(RecordingsContract.contentUri), values);
        ContentValues category = new ContentValues();
        category.put("category_name", "Work");
        category.put("category_cloud_id", "folder-1");
        Uri categoryUri = resolver.insert(CategoriesContract.contentUri, category);
        ContentValues tag = new ContentValues();
        tag.put("tag_data", "intro");
        tag.put("tag_cloud_id", "tag-1");
        Uri tagUri = resolver.insert(TagsContract.contentUri, tag);

        ContentValues title = new ContentValues();
        title.put("recording_title", "renamed");
        resolver.update(local, title, null, null);
        resolver.update(SyncAdapterUris.asSyncAdapter(remote), title, null, null);
        // The plain update marked the local row NEEDS_UPDATE, while the same update made as the
        // sync adapter left the remote row SYNCED.
        assertEquals(SyncStatus.NEEDS_UPDATE.statusCode, statusOf(local));
        assertEquals(SyncStatus.SYNCED.statusCode, statusOf(remote));

        resolver.delete(local, null, null);
        resolver.delete(SyncAdapterUris.asSyncAdapter(remote), null, null);
        resolver.delete(categoryUri, null, null);
        resolver.delete(tagUri, null, null);
        SyncSettings settings = SyncSettings.getInstance(context);
        // Only the locally deleted recording's cloud id is recorded; the deletion made as the sync
        // adapter adds nothing.
        assertEquals(Collections.singleton("cloud-a"), settings.getDeletedRecordings());
        assertEquals(Collections.singleton("folder-1"), settings.getDeletedCategories());
        assertEquals(Collections.singleton("tag-1"), settings.getDeletedTags());
        // Categories, changed and deleted recordings, deleted tags: the sync passes to run.
        assertEquals(1 | 8 | 16 | 256, settings.getFlags());
    }

    /**
     * Makes a new tag whose data and cloud id both equal cloudId, links it to the recording, and
     * returns the recording's id as a string.
     */
    private String linkNewTag(Uri recording, String cloudId) {
        ContentValues tag = new ContentValues();
        tag.put("tag_data", cloudId);
        tag.put("tag_cloud_id", cloudId);
        String recordingId = RecordingsContract.recordingIdFromUri(recording);
        ContentValues link = new ContentValues();
        link.put("recording_id", recordingId);
        link.put("tag_id", TagsContract.tagIdFromUri(resolver.insert(TagsContract.contentUri, tag)));
        resolver.insert(RecordingsContract.recordingTagsUri(recordingId), link);
        return recordingId;
    }

    @Test
    public void localChangesThroughItemUrisAreSyncedForThatItemOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE).edit().putBoolean("sync.enabled", true)
                .putString(context.getString(R.string.key_preference_sync_accounts), "user@example.com").commit();
        resetSyncSettings();
        String first = linkNewTag(insertRecording("first", null), "tag-1");
        linkNewTag(insertRecording("second", null), "tag-2");
        ContentValues category = new ContentValues();
        category.put("category_name", "Work");
        // Inserted as the sync adapter, so the check below expects bit 1 still clear.
        Uri categoryUri = resolver.insert(SyncAdapterUris.asSyncAdapter(CategoriesContract.contentUri), category);
        SyncSettings settings = SyncSettings.getInstance(context);
        assertEquals(0, settings.getFlags() & 1);

        // The delete goes through the first recording's tags URI, so only tag-1 is recorded;
        // tag-2, linked to the second recording, is not.
        resolver.delete(RecordingsContract.recordingTagsUri(first), null, null);
        assertEquals(Collections.singleton("tag-1"), settings.getDeletedTags());

        // Earlier inserts have already notified, so only notifications from this point on are
        // counted.
        int before = shadowOf(resolver).getNotifiedUris().size();
        category.put("category_name", "Office");
        resolver.update(SyncAdapterUris.asSyncAdapter(categoryUri), category, null, null);
        resolver.update(categoryUri, category, null, null);
        assertEquals(1, settings.getFlags() & 1);
        resolver.delete(categoryUri, null, null);
        // The sync request cannot be scheduled here, so the change is handed to the framework, for
        // updates as for deletes; a sync adapter's own change is not.
        List<ShadowContentResolver.NotifiedUri> notified = shadowOf(resolver).getNotifiedUris();
        notified = notified.subList(before, notified.size());
        // Three notifications: the sync adapter's update, then the local update and the local
        // delete; only the first goes out with syncToNetwork false.
        assertEquals(3, notified.size());
        assertFalse(notified.get(0).syncToNetwork);
        assertTrue(notified.get(1).syncToNetwork);
        assertTrue(notified.get(2).syncToNetwork);
    }

    @Test
    public void batchIsOneTransactionNotifiedOncePerUri() throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(CategoriesContract.contentUri).withValue("category_name", "Home").build());
        // These updates have no selection, so each of them applies to every category row.
        operations.add(ContentProviderOperation.newUpdate(CategoriesContract.contentUri).withValue("category_color", 5).build());
        operations.add(ContentProviderOperation.newUpdate(CategoriesContract.contentUri).withValue("category_order", 2).build());
        operations.add(ContentProviderOperation.newInsert(RecordingsContract.recordingTagsUri("1"))
                .withValue("recording_id", 1).withValue("tag_id", 1).build());
        ContentProviderResult[] results = resolver.applyBatch(SyncAdapterUris.CONTENT_URI.getAuthority(), operations);
        List<Uri> notified = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) {
            notified.add(n.uri);
        }
        // Four notifications come back for the first batch, and three of the URIs are checked by
        // name below.
        assertEquals(4, notified.size());
        assertTrue(notified.contains(results[0].uri));
        assertTrue(notified.contains(CategoriesContract.contentUri));
        assertTrue(notified.contains(RecordingsContract.recordingTagsUri("1")));

        // A fifth operation is added: a recording without _display_name. Running the whole list
        // again must then throw SQLiteConstraintException.
        operations.add(ContentProviderOperation.newInsert(RecordingsContract.contentUri).withValue("recording_title", "no file name").build());
        try {
            resolver.applyBatch(SyncAdapterUris.CONTENT_URI.getAuthority(), operations);
            fail("a recording needs its file name");
        } catch (SQLiteConstraintException expected) {
        }
        try (Cursor c = resolver.query(CategoriesContract.contentUri, null, null, null, null)) {
            // One category remains, the "Home" row from the first batch; had the second batch not
            // been rolled back as a whole, its own "Home" insert would make two.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void deletingACategoryOrARecordingClearsWhatPointsAtIt() {
        ContentValues category = new ContentValues();
        category.put("category_name", "Work");
        Uri categoryUri = resolver.insert(CategoriesContract.contentUri, category);
        Uri recording = insertRecording("first", Long.parseLong(CategoriesContract.categoryIdFromUri(categoryUri)));
        String recordingId = RecordingsContract.recordingIdFromUri(recording);
        ContentValues tag = new ContentValues();
        tag.put("tag_data", "intro");
        ContentValues link = new ContentValues();
        link.put("recording_id", recordingId);
        link.put("tag_id", TagsContract.tagIdFromUri(resolver.insert(TagsContract.contentUri, tag)));
        resolver.insert(RecordingsContract.recordingTagsUri(recordingId), link);

        // Deleting the category removes one row and leaves the recording in place with its
        // category cleared.
        assertEquals(1, resolver.delete(categoryUri, null, null));
        try (Cursor c = resolver.query(recording, new String[]{"recording_category_id"}, null, null, null)) {
            c.moveToFirst();
            assertTrue(c.isNull(0));
        }
        resolver.delete(recording, null, null);
        // After the recording is deleted, its tag link is gone too, so the join of tags with
        // recordings comes back empty.
        try (Cursor c = resolver.query(TagsContract.withRecordingsUri(), new String[]{"tag_data"}, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    private long updatedOn(Uri uri) {
        try (Cursor c = resolver.query(uri, new String[]{"recording_updated_on"}, null, null, null)) {
            c.moveToFirst();
            // As in statusOf, an empty cursor would make getLong throw.
            return c.getLong(0);
        }
    }

    @Test
    public void onlyUserEditsStampTheUpdateTime() {
        Uri recording = insertRecording("first", null);
        // An insert stamps the update time, so it is greater than zero.
        assertTrue(updatedOn(recording) > 0);
        ContentValues values = new ContentValues();
        values.put("recording_updated_on", 0);
        // An explicit value of 0 is written; the check below shows it is kept rather than
        // restamped.
        resolver.update(recording, values, null, null);
        values.clear();
        values.put("recording_cloud_sync_status", SyncStatus.UPLOADING.statusCode);
        // A change to the sync status alone must not stamp the time, so it stays at 0.
        resolver.update(recording, values, null, null);
        assertEquals(0, updatedOn(recording));
        values.clear();
        values.put("recording_bookmark", 1);
        // A bookmark change counts as a user edit and stamps the time again.
        resolver.update(recording, values, null, null);
        assertTrue(updatedOn(recording) > 0);
    }
}
