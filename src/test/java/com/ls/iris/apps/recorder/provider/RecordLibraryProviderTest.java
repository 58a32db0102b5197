package com.ls.iris.apps.recorder.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordLibraryProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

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
        assertEquals(TagsContract.tagUri(tagId), resolver.insert(RecordingsContract.recordingTagsUri(firstId), link));

        try (Cursor c = resolver.query(RecordingsContract.withCategoriesUri, new String[]{"_id", "recording_title", "category_name"}, null, null, "recording_title")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("first", c.getString(1));
            assertEquals("Work", c.getString(2));
            c.moveToLast();
            assertNull(c.getString(2));
        }
        try (Cursor c = resolver.query(RecordingsContract.countInCategoriesUri, new String[]{"recording_category_id", "count(*)"}, null, null, "recording_category_id")) {
            assertEquals(2, c.getCount());
        }
        try (Cursor c = resolver.query(RecordingsContract.recordingTagsUri(firstId), new String[]{"_id", "tag_data", "position"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(tagId, c.getString(0));
            assertEquals(1500, c.getInt(2));
        }
        try (Cursor c = resolver.query(TagsContract.withRecordingsUri(), new String[]{"recording_title", "tag_data"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("first", c.getString(0));
        }
        assertEquals("audio/mp4", resolver.getType(first));
    }
}
