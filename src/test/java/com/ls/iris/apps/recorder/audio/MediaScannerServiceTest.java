/*
 * Tests that the app asks MediaScannerService for a scan at start and again after a storage mount
 * broadcast. The test then checks that the scan imports new audio files and moves a known row to
 * its file's new location. A Recordings folder is seeded with a new WAV that has a shadow
 * duration, an M4A whose MD5 matches a provider row stored under another path, and a text file.
 * The scan intent is then run through onHandleIntent directly, and the provider rows are read back
 * sorted by title.
 */
package com.ls.iris.apps.recorder.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.common.Environment;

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
    private final Application app = RuntimeEnvironment.getApplication();

    /** The scan the program asked for, at its start or after a storage change. */
    private Intent nextScan() {
        // Drains the started-service queue and drops intents meant for other services. It returns
        // the first intent for MediaScannerService, or null once the queue is empty; dropped
        // intents cannot be read again.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (MediaScannerService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void scansAtStartAndOnStorageChangesImportingNewFilesAndRepointingMovedOnes() throws Exception {
        // The scan that was requested when the application started.
        assertNotNull(nextScan());

        ContentResolver resolver = app.getContentResolver();
        File external = android.os.Environment.getExternalStorageDirectory();
        File dir = new File(external, "Recordings");
        dir.mkdirs();
        File fresh = new File(dir, "Interview.wav");
        Files.write("new audio".getBytes(StandardCharsets.UTF_8), fresh);
        // The retriever shadow answers by path, giving the new file a 61000 ms duration that the
        // scan stores.
        ShadowMediaMetadataRetriever.addMetadata(fresh.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        File moved = new File(dir, "Lecture.m4a");
        Files.write("known audio".getBytes(StandardCharsets.UTF_8), moved);
        // A non-audio file in the same folder; the final count of two rows shows that it was not
        // imported.
        Files.write("skipped".getBytes(StandardCharsets.UTF_8), new File(dir, "notes.txt"));
        ContentValues known = new ContentValues();
        // The stored path differs from where the file now is, and only the checksum links the row
        // to Lecture.m4a; the single Lecture row that the test later finds carries the new path.
        known.put("_data", "file:/elsewhere/Lecture.m4a");
        known.put("_display_name", "Lecture.m4a");
        known.put("recording_title", "Lecture");
        known.put("recording_date_added", 1L);
        // The hex MD5 of the file's current bytes, in the form the row keeps.
        known.put("recording_checksum", Files.asByteSource(moved).hash(Hashing.md5()).toString());
        resolver.insert(RecordingsContract.contentUri, known);

        // The volume set is static and may still hold an earlier test's storage: emptying it makes
        // the storage broadcast a change, as a card coming back is on a device. The host reads the
        // manifest's filter without its file scheme, so the broadcast goes without data.
        Environment.getVolumes().clear();
        // The volume set is emptied first so that this mount broadcast counts as a change and
        // leads to a new scan request.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = nextScan();
        assertNotNull(scan);
        // The request names exactly the Recordings folder on the mounted storage, as an array of
        // File.
        assertArrayEquals(new File[] { dir }, (Object[]) scan.getSerializableExtra("extra.EXTRA_DIRECTORIES"));
        // Running onHandleIntent directly performs the scan on this thread, so the rows exist when
        // the query runs.
        Robolectric.buildService(MediaScannerService.class).create().get().onHandleIntent(scan);

        try (Cursor cursor = resolver.query(RecordingsContract.contentUri,
                new String[] { "recording_title", "_data", "recording_duration", "recording_checksum" },
                null, null, "recording_title")) {
            // Two rows mean the moved file reused its row and notes.txt was skipped; sorted by
            // title, Interview comes before Lecture.
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Interview", cursor.getString(0));
            // Paths are stored as file URIs, in the form File.toURI gives.
            assertEquals(fresh.toURI().toString(), cursor.getString(1));
            assertEquals(61000L, cursor.getLong(2));
            assertEquals(Files.asByteSource(fresh).hash(Hashing.md5()).toString(), cursor.getString(3));
            cursor.moveToNext();
            assertEquals("Lecture", cursor.getString(0));
            assertEquals(moved.toURI().toString(), cursor.getString(1));
        }
    }
}
