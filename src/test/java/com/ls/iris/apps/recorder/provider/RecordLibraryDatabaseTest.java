package com.ls.iris.apps.recorder.provider;

import static org.junit.Assert.assertEquals;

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
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void version8LibraryIsUpgradedWithItsTagFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        new Environment.ExternalStorageStateReceiver().onReceive(context, new Intent(Intent.ACTION_MEDIA_MOUNTED));
        File dir = Environment.getRecordingDirectory(context);
        File audio = new File(dir, "meeting.m4a");
        dir.mkdirs();
        Files.write("audio".getBytes(StandardCharsets.UTF_8), audio);
        File tags = new File(dir, ".tags");
        tags.mkdirs();
        Files.write("{\"tags\":[{\"time\":1500,\"label\":\"intro\"},{\"time\":90,\"label\":\"start\"}]}".getBytes(StandardCharsets.UTF_8), new File(tags, "7.json"));

        File file = context.getDatabasePath("recordlibrary.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_order INTEGER, category_name TEXT NOT NULL, category_color INTEGER)");
        db.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, duration INTEGER, bookmark INTEGER, date_added INTEGER, _data TEXT, category_id INTEGER)");
        db.execSQL("INSERT INTO categories VALUES (3, 0, 'Work', 0)");
        db.execSQL("INSERT INTO recordings VALUES (7, 'Meeting', 60000, 1, 1400000000, ?, 3)", new Object[]{audio.getPath()});
        db.execSQL("INSERT INTO recordings VALUES (8, 'Gone', 1000, 0, 1400000001, ?, NULL)", new Object[]{new File(dir, "gone.m4a").getPath()});
        db.execSQL("INSERT INTO recordings VALUES (9, 'No path', 1000, 0, 1400000002, NULL, NULL)");
        db.setVersion(8);
        db.close();

        try (Cursor c = resolver.query(RecordingsContract.withCategoriesUri, new String[]{"_id", "recording_title", "_data",
                "recording_checksum", "mime_type", "category_name", "_size", "_display_name"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Meeting", c.getString(1));
            assertEquals(audio.toURI().toString(), c.getString(2));
            assertEquals(Files.asByteSource(audio).hash(Hashing.md5()).toString(), c.getString(3));
            assertEquals("audio/mpeg", c.getString(4));
            assertEquals("Work", c.getString(5));
            assertEquals(5, c.getLong(6));
            assertEquals("meeting.m4a", c.getString(7));
            try (Cursor t = resolver.query(RecordingsContract.recordingTagsUri(c.getString(0)), new String[]{"tag_data", "position"}, null, null, "position")) {
                assertEquals(2, t.getCount());
                t.moveToFirst();
                assertEquals("start", t.getString(0));
                assertEquals(90, t.getLong(1));
            }
        }
    }
}
