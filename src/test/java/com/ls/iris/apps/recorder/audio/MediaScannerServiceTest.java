package com.ls.iris.apps.recorder.audio;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.ls.iris.apps.recorder.provider.RecordingsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerServiceTest {

    @Test
    public void importsNewFilesAndRepointsAMovedOneByChecksum() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Recordings");
        dir.mkdirs();
        File fresh = new File(dir, "Interview.wav");
        Files.write("new audio".getBytes(StandardCharsets.UTF_8), fresh);
        ShadowMediaMetadataRetriever.addMetadata(fresh.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        File moved = new File(dir, "Lecture.m4a");
        Files.write("known audio".getBytes(StandardCharsets.UTF_8), moved);
        Files.write("skipped".getBytes(StandardCharsets.UTF_8), new File(dir, "notes.txt"));

        ContentValues known = new ContentValues();
        known.put("_data", "file:/elsewhere/Lecture.m4a");
        known.put("_display_name", "Lecture.m4a");
        known.put("recording_title", "Lecture");
        known.put("recording_date_added", 1L);
        known.put("recording_checksum", Files.asByteSource(moved).hash(Hashing.md5()).toString());
        resolver.insert(RecordingsContract.contentUri, known);

        Intent scan = new Intent("com.ls.iris.apps.recorder.ACTION_SCAN_DIRS");
        scan.putExtra("extra.EXTRA_DIRECTORIES", new File[] { dir, new File(dir, "absent") });
        Robolectric.buildService(MediaScannerService.class).create().get().onHandleIntent(scan);

        try (Cursor cursor = resolver.query(RecordingsContract.contentUri,
                new String[] { "recording_title", "_data", "recording_duration", "recording_checksum" },
                null, null, "recording_title")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Interview", cursor.getString(0));
            assertEquals(fresh.toURI().toString(), cursor.getString(1));
            assertEquals(61000L, cursor.getLong(2));
            assertEquals(Files.asByteSource(fresh).hash(Hashing.md5()).toString(), cursor.getString(3));
            cursor.moveToNext();
            assertEquals("Lecture", cursor.getString(0));
            assertEquals(moved.toURI().toString(), cursor.getString(1));
        }
    }
}
