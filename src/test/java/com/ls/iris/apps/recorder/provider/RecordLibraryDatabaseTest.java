/*
 * Builds old-schema library databases with SQLite at the file the provider opens, sets their
 * schema version and closes them, then queries through the content resolver so that the first
 * access finds and upgrades the old file. Each test checks one thing the upgrade must do: keep
 * rows whose audio files exist, carry over categories, read tags from side files, keep ids and tag
 * links, or, when a step fails, drop the tables and rebuild an empty library at version 14.
 * assertUncategorized holds the check shared by two tests, that recordings survive and none has a
 * category.
 */
package com.ls.iris.apps.recorder.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.ls.iris.common.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RecordLibraryDatabaseTest {
    /**
     * The resolver reaches the provider by the authority of the contract URIs, so every query
     * below goes through the provider's own open and upgrade path rather than the raw file.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void version8LibraryIsUpgradedWithItsTagFiles() throws Exception {
        // The storage state is set to mounted and the mount broadcast is delivered to the receiver
        // before the recording directory is asked for, so the directory it returns can be written.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        new Environment.ExternalStorageStateReceiver().onReceive(context, new Intent(Intent.ACTION_MEDIA_MOUNTED));
        File dir = Environment.getRecordingDirectory(context);
        File audio = new File(dir, "meeting.m4a");
        dir.mkdirs();
        // Five bytes, which later come back as _size 5 and as the MD5 checksum of the file.
        Files.write("audio".getBytes(StandardCharsets.UTF_8), audio);
        File tags = new File(dir, ".tags");
        tags.mkdirs();
        // The tag file is named after recording id 7 and lists time 1500 before time 90, so a
        // query sorted by position must return "start" (90) ahead of "intro" (1500).
        Files.write("{\"tags\":[{\"time\":1500,\"label\":\"intro\"},{\"time\":90,\"label\":\"start\"}]}".getBytes(StandardCharsets.UTF_8), new File(tags, "7.json"));

        File file = context.getDatabasePath("recordlibrary.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 8 columns have plain names such as title and duration; the query below asks for
        // the current names such as recording_title, so it only works after the upgrade.
        db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_order INTEGER, category_name TEXT NOT NULL, category_color INTEGER)");
        db.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, duration INTEGER, bookmark INTEGER, date_added INTEGER, _data TEXT, category_id INTEGER)");
        db.execSQL("INSERT INTO categories VALUES (3, 0, 'Work', 0)");
        db.execSQL("INSERT INTO recordings VALUES (7, 'Meeting', 60000, 1, 1400000000, ?, 3)", new Object[]{audio.getPath()});
        // Recording 8 points at a file that is never written and recording 9 has no path; the
        // query expects a single row, so both must be gone after the upgrade.
        db.execSQL("INSERT INTO recordings VALUES (8, 'Gone', 1000, 0, 1400000001, ?, NULL)", new Object[]{new File(dir, "gone.m4a").getPath()});
        db.execSQL("INSERT INTO recordings VALUES (9, 'No path', 1000, 0, 1400000002, NULL, NULL)");
        // The upgrade starts from this user_version, so the steps from version 8 onward are the
        // ones under test.
        db.setVersion(8);
        // Closed before the first query, so the provider opens the finished file itself.
        db.close();

        try (Cursor c = resolver.query(RecordingsContract.withCategoriesUri, new String[]{"_id", "recording_title", "_data",
                "recording_checksum", "mime_type", "category_name", "_size", "_display_name"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Meeting", c.getString(1));
            // The stored plain path comes back as a file URI, for example file:/.../meeting.m4a.
            assertEquals(audio.toURI().toString(), c.getString(2));
            // The checksum must be the lowercase hex MD5 of the file's bytes, computed here the
            // same way from the file on disk.
            assertEquals(Files.asByteSource(audio).hash(Hashing.md5()).toString(), c.getString(3));
            assertEquals("audio/mpeg", c.getString(4));
            assertEquals("Work", c.getString(5));
            // The size and display name are filled from the file itself: 5 bytes, and the last
            // part of its path.
            assertEquals(5, c.getLong(6));
            assertEquals("meeting.m4a", c.getString(7));
            // Tags are read through the recording's own id and sorted by position, so two rows
            // come back with the smallest time first.
            try (Cursor t = resolver.query(RecordingsContract.recordingTagsUri(c.getString(0)), new String[]{"tag_data", "position"}, null, null, "position")) {
                assertEquals(2, t.getCount());
                t.moveToFirst();
                assertEquals("start", t.getString(0));
                assertEquals(90, t.getLong(1));
            }
        }
    }

    /** The upgraded library holds recordings, and none has a category. */
    private void assertUncategorized() {
        try (Cursor c = resolver.query(RecordingsContract.contentUri, new String[]{"recording_category_id"}, null, null, null)) {
            // At least one row is required, so an empty table cannot pass the loop below without
            // checking anything.
            assertTrue(c.getCount() > 0);
            while (c.moveToNext()) {
                assertTrue(c.isNull(0));
            }
        }
    }

    @Test
    public void version8RecordingWithoutCategoryStaysUncategorized() throws Exception {
        // The file exists and holds one byte, so the upgrade keeps this row; a missing file would
        // drop it, as with recording 8 in the first test.
        File audio = new File(context.getFilesDir(), "memo.m4a");
        Files.write(new byte[1], audio);
        File file = context.getDatabasePath("recordlibrary.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_order INTEGER, category_name TEXT NOT NULL, category_color INTEGER)");
        db.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, duration INTEGER, bookmark INTEGER, date_added INTEGER, _data TEXT, category_id INTEGER)");
        // category_id is NULL and the categories table is empty, so nothing may be mapped onto the
        // row during the upgrade.
        db.execSQL("INSERT INTO recordings VALUES (1, 'Memo', 1000, 0, 1400000000, ?, NULL)", new Object[]{audio.getPath()});
        db.setVersion(8);
        db.close();

        assertUncategorized();
    }

    @Test
    public void failedStepRebuildsAnEmptyLibraryAtTheCurrentVersion() {
        File file = context.getDatabasePath("recordlibrary.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, _size INTEGER NOT NULL DEFAULT 0, _display_name TEXT NOT NULL, "
                + "_data TEXT, mime_type TEXT, recording_date_added INTEGER NOT NULL, recording_duration INTEGER, recording_bookmark INTEGER, "
                + "recording_category_id INTEGER, recording_title TEXT NOT NULL, recording_cloud_id TEXT, recording_cloud_sync_status INTEGER)");
        db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_order INTEGER, category_name TEXT NOT NULL, category_color INTEGER, category_cloud_id TEXT)");
        // Already holds the column that step 12 to 13 adds, so that step fails.
        db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_type TEXT, tag_data TEXT NOT NULL, tag_cloud_id TEXT, tag_cloud_sync_status INTEGER)");
        db.execSQL("CREATE TABLE recordings_tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, recording_id INTEGER NOT NULL, tag_id INTEGER NOT NULL, position INTEGER NOT NULL DEFAULT 0)");
        // This one row must be gone afterwards, because rebuilding drops the tables with their
        // data.
        db.execSQL("INSERT INTO recordings (_display_name, _data, recording_date_added, recording_title) VALUES ('a.m4a', '/sdcard/a.m4a', 1, 'a')");
        // From version 12 the upgrade has to run two steps, 12 to 13 and then 13 to 14.
        db.setVersion(12);
        db.close();

        // The tables are dropped and made anew, so the library opens empty with every current column.
        try (Cursor c = resolver.query(RecordingsContract.contentUri, new String[]{"recording_title", "recording_cloud_pin_status"}, null, null, null)) {
            // recording_cloud_pin_status is not in the version-12 table, so this projection only
            // works on the recreated tables; zero rows shows the old row did not survive.
            assertEquals(0, c.getCount());
        }
        // The file is opened directly and read-only, to read the user_version the provider left
        // behind without going through its upgrade path again.
        try (SQLiteDatabase after = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(14, after.getVersion());
        }
    }

    @Test
    public void version10RecordingsKeepTheirIdsAndTags() throws Exception {
        File first = new File(context.getFilesDir(), "first.m4a");
        File third = new File(context.getFilesDir(), "third.m4a");
        // Both files exist, with one and three bytes, so neither row is dropped as missing.
        Files.write(new byte[1], first);
        Files.write(new byte[3], third);
        File file = context.getDatabasePath("recordlibrary.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, _size INTEGER NOT NULL DEFAULT 0, _display_name TEXT NOT NULL, _data TEXT, "
                + "recording_date_added INTEGER NOT NULL, recording_duration INTEGER, recording_bookmark INTEGER, recording_category_id INTEGER, "
                + "recording_progress INTEGER, recording_title TEXT NOT NULL, recording_cloud_id TEXT, mime_type TEXT)");
        db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_order INTEGER, category_name TEXT NOT NULL, category_color INTEGER)");
        db.execSQL("CREATE TABLE tag_types (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_type TEXT NOT NULL)");
        db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_type_id INTEGER NOT NULL, tag_data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE recordings_tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, recording_id INTEGER NOT NULL, tag_id INTEGER NOT NULL, "
                + "position INTEGER NOT NULL DEFAULT 0, UNIQUE (recording_id,tag_id) ON CONFLICT REPLACE)");
        // Recording 2 was deleted before the upgrade.
        db.execSQL("INSERT INTO recordings (_id, _display_name, _data, recording_date_added, recording_title) VALUES (1, 'first.m4a', ?, 1, 'first')", new Object[]{first.getPath()});
        db.execSQL("INSERT INTO recordings (_id, _display_name, _data, recording_date_added, recording_title) VALUES (3, 'third.m4a', ?, 3, 'third')", new Object[]{third.getPath()});
        // Tag 1 is linked only to recording 3, at position 700.
        db.execSQL("INSERT INTO tags VALUES (1, 0, 'chorus')");
        db.execSQL("INSERT INTO recordings_tags (recording_id, tag_id, position) VALUES (3, 1, 700)");
        db.setVersion(10);
        db.close();

        assertUncategorized();

        // The join must report recording id 3; if the upgrade had numbered the rows 1 and 2 when
        // copying them, the link to recording 3 would no longer find its recording.
        try (Cursor c = resolver.query(TagsContract.withRecordingsUri(), new String[]{"recording_id", "recording_title", "tag_data"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(3, c.getLong(0));
            assertEquals("third", c.getString(1));
            assertEquals("chorus", c.getString(2));
        }
    }
}
