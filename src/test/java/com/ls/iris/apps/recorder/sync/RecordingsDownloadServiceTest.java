/*
 * Checks that asking to keep a cloud-only recording on device makes the download service write its
 * bytes to a local file. The helper mounts storage, syncs once so the sync folder exists, and
 * inserts a file straight into the local Drive server as another device would. It then syncs again
 * to pull in the file's row, sets the row's pin status to SAVE_REQUESTED and runs the download
 * service. Each test inspects the _data the row ends with.
 */
package com.ls.iris.apps.recorder.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.ls.iris.apps.recorder.provider.RecordingsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecordingsDownloadServiceTest extends SyncFixture {

    @Test
    public void keepOnDeviceDownloadsTheFile() throws Exception {
        // The row's _data, which starts as the Drive download URL, now holds a file: URI, so it
        // can be turned back into a File and read.
        String data = keepOnDevice("Remote.m4a");
        assertTrue(data, data.startsWith("file:"));
        assertEquals("remote audio", new String(Files.readAllBytes(new java.io.File(URI.create(data)).toPath()), StandardCharsets.UTF_8));
        // With the bytes local the pin request is settled and the status is NONE; the row is found
        // by its new _data.
        assertEquals(String.valueOf(PinStatus.NONE.statusCode), recordingValue("recording_cloud_pin_status", "_data=?", data));
    }

    @Test
    public void aTitleWithoutExtensionGetsTheMimeTypesExtension() throws Exception {
        // The title has no extension, and the expected Remote.m4a takes its extension from the
        // audio/mpeg mime type that keepOnDevice sets.
        String data = keepOnDevice("Remote");
        assertEquals("Remote.m4a", new java.io.File(URI.create(data)).getName());
    }

    /** Syncs in a Drive recording of that title and keeps it on device; returns its _data. */
    private String keepOnDevice(String title) throws Exception {
        // Storage is mounted twice: first the default state, with the broadcast handled on the
        // main looper, then the state for the recording volume's own directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowEnvironment.setExternalStorageState(
                com.ls.iris.common.Environment.getRecordingVolume(app).getDirectory(), Environment.MEDIA_MOUNTED);
        // This first sync creates the sync folder whose id the inserted file needs as its parent.
        sync();
        String root = SyncSettings.getInstance(app).getSyncFolder().folderName;
        File remote = drive.files().insert(new File().setTitle(title).setMimeType("audio/mpeg")
                        .setParents(Collections.singletonList(new ParentReference().setId(root))),
                new ByteArrayContent("audio/mpeg", "remote audio".getBytes(StandardCharsets.UTF_8))).execute();
        sync();
        String id = recordingValue("_id", "recording_cloud_id=?", remote.getId());

        // Keep on device, as the library's "keep local copy" asks for it.
        ContentValues pin = new ContentValues();
        pin.put("recording_cloud_pin_status", PinStatus.SAVE_REQUESTED.statusCode);
        app.getContentResolver().update(RecordingsContract.recordingUri(id), pin, null, null);
        runService(RecordingsDownloadService.class);
        return recordingValue("_data", "_id=?", id);
    }
}
