/*
 * Drives the sync adapter and upload service against the local Drive server to check two-way sync
 * of recordings, stars, category folders, deletions and tags. firstSync builds the usual starting
 * point: a Work category holding one recording, synced so the folders exist, then uploaded, with
 * the Work folder's id kept from under the Recordings folder at root. Tests then change one side,
 * locally through the provider or remotely through the second Drive client and the Parse cloud
 * functions. They run sync again and compare provider rows with the server's files.
 */
package com.ls.iris.apps.recorder.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.google.gson.JsonObject;
import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.TagsContract;
import com.parse.ParseCloud;
import com.parse.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecordingsSyncAdapterTest extends SyncFixture {

    /**
     * Id of the Work folder inside Recordings; it is set only by firstSync, so only tests that
     * call firstSync can use it.
     */
    private String categoryFolderId;

    /** A category with one recording, synced and uploaded; returns the recording's uri. */
    private Uri firstSync() throws Exception {
        long work = addCategory("Work");
        Uri recording = addRecording("Meeting", "meeting audio", work);
        // The sync pass creates the folders and the upload service sends the file; the folder
        // lookup below needs both done.
        sync();
        runService(RecordingsUploadService.class);
        categoryFolderId = remoteFile("Work", remoteFile("Recordings", "root").get("id").getAsString())
                .get("id").getAsString();
        return recording;
    }

    private String id(Uri uri) {
        // The local recording id is the last path segment of its content uri.
        return uri.getLastPathSegment();
    }

    @Test
    public void firstSyncCreatesTheFoldersAndUploadsTheRecordings() throws Exception {
        Uri recording = firstSync();

        JsonObject root = remoteFile("Recordings", "root");
        // The sync folder setting's folderName holds the root folder's Drive id, not its title.
        assertEquals(root.get("id").getAsString(), SyncSettings.getInstance(app).getSyncFolder().folderName);
        JsonObject uploaded = remoteFile("Meeting.m4a", categoryFolderId);
        assertNotNull(uploaded);
        // The server's md5 must equal the checksum addRecording stored, so the uploaded bytes
        // match the local file.
        assertEquals(recordingValue("recording_checksum", "_id=?", id(recording)), uploaded.get("md5Checksum").getAsString());
        assertEquals("meeting audio", new String(server.content(uploaded.get("id").getAsString()), StandardCharsets.UTF_8));
        // The row is linked to its Drive file by id and marked SYNCED.
        assertEquals(uploaded.get("id").getAsString(), recordingValue("recording_cloud_id", "_id=?", id(recording)));
        assertEquals(String.valueOf(SyncStatus.SYNCED.statusCode), recordingValue("recording_cloud_sync_status", "_id=?", id(recording)));
    }

    @Test
    public void serverChangesReachTheLibrary() throws Exception {
        Uri recording = firstSync();
        String cloudId = recordingValue("recording_cloud_id", "_id=?", id(recording));
        // Another device renames and stars the recording, adds one and deletes another.
        File change = new File().setTitle("Renamed.m4a").setLabels(new File.Labels().setStarred(true))
                .setModifiedDate(new DateTime(System.currentTimeMillis() + 3600_000L));
        // The modified date is moved an hour ahead and kept by setSetModifiedDate, so the server
        // copy is newer than the local row and its changes are applied.
        drive.files().patch(cloudId, change).setSetModifiedDate(true).execute();
        File added = drive.files().insert(new File().setTitle("Remote.m4a").setMimeType("audio/mpeg")
                        .setParents(Collections.singletonList(new ParentReference().setId(categoryFolderId))),
                new ByteArrayContent("audio/mpeg", "remote audio".getBytes(StandardCharsets.UTF_8))).execute();
        // Services started by firstSync are dropped so the search below only sees those started by
        // the next sync.
        shadowOf(app).clearStartedServices();

        sync();

        // The star arrives in the bookmark column, read back as the string 1.
        assertEquals("1", recordingValue("recording_bookmark", "_id=?", id(recording)));
        Intent rename = shadowOf(app).getNextStartedService();
        // Other services may be started first; skip them until the rename request.
        while (!AudioManagementService.ACTION_AUDIO_FILE_RENAME.equals(rename.getAction())) {
            rename = shadowOf(app).getNextStartedService();
        }
        // The new title is passed without the .m4a extension the Drive file has.
        assertEquals("Renamed", rename.getStringExtra(AudioManagementService.EXTRA_AUDIO_TITLE));
        // A file new on the server becomes a row whose _data is the file's download URL.
        assertEquals(added.getDownloadUrl(), recordingValue("_data", "recording_cloud_id=?", added.getId()));

        // Deleting on the server and syncing again removes the row.
        drive.files().delete(added.getId()).execute();
        sync();
        assertNull(recordingValue("_id", "recording_cloud_id=?", added.getId()));
    }

    @Test
    public void aStarSetBeforeTheFirstUploadIsUploaded() throws Exception {
        // The star is set before the recording has any Drive file, so it has to travel with the
        // first upload.
        Uri recording = addRecording("Groceries", "groceries audio", addCategory("Work"));
        ContentValues star = new ContentValues();
        star.put("recording_bookmark", true);
        app.getContentResolver().update(recording, star, null, null);
        sync();
        runService(RecordingsUploadService.class);

        // A null parent means any folder is accepted.
        assertTrue(remoteFile("Groceries.m4a", null).getAsJsonObject("labels").get("starred").getAsBoolean());
        // A later sync must not clear the star from the row.
        sync();
        assertEquals("1", recordingValue("recording_bookmark", "_id=?", id(recording)));
    }

    @Test
    public void aRecordingMovedToANewCategoryDoesNotHoldBackTheOtherUploads() throws Exception {
        addRecording("Groceries", "groceries audio", 0);
        // addRecording stores the date added in whole seconds, so waiting over a second gives the
        // two recordings different values, for example 100 and 101 rather than 100 twice.
        Thread.sleep(1100);
        Uri moved = addRecording("Meeting", "meeting audio", 0);
        sync();
        // Moved before the next sync gives the new category its folder.
        ContentValues category = new ContentValues();
        // The Work category is created after the sync, so it has no Drive folder when the upload
        // service runs.
        category.put("recording_category_id", addCategory("Work"));
        app.getContentResolver().update(moved, category, null, null);
        runService(RecordingsUploadService.class);

        // Groceries stayed uncategorized and must still be uploaded despite the moved recording.
        assertNotNull(remoteFile("Groceries.m4a", null));
    }

    @Test
    public void aResetAtTheCategoryLimitLinksTheFoldersByName() throws Exception {
        addCategory("Work");
        addCategory("Home");
        sync();
        // Server file count once the sync has made folders for both categories.
        int files = server.allFiles().size();

        shadowOf(app).clearStartedServices();
        // The reset request is captured among the started services, and the IntentService's
        // handler is run with it on this thread.
        SyncStatusService.requestClearSyncStatus(app);
        Intent clear = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(SyncStatusService.class, clear).create().get().onHandleIntent(clear);
        sync();

        // The count is unchanged, so after the reset the existing folders are reused rather than
        // created again.
        assertEquals(files, server.allFiles().size());
    }

    @Test
    public void localDeleteReachesTheServer() throws Exception {
        Uri recording = firstSync();
        String cloudId = recordingValue("recording_cloud_id", "_id=?", id(recording));

        // Deleting through the provider leaves the cloud id for the next sync to delete on the
        // server.
        app.getContentResolver().delete(recording, null, null);
        sync();

        assertNull(remoteFile("Meeting.m4a", null));
        // Once handled, the pending-delete list is empty and the server holds no content for the
        // old id.
        assertTrue(SyncSettings.getInstance(app).getDeletedRecordings().isEmpty());
        assertNull(server.content(cloudId));
    }

    @Test
    public void tagsRoundTripThroughTheCloudFunctions() throws Exception {
        long work = addCategory("Work");
        Uri recording = addRecording("Meeting", "meeting audio", work);
        ContentValues tag = new ContentValues();
        tag.put("tag_data", "intro");
        // The new tag's id is read from the uri the insert returns.
        String tagId = TagsContract.tagIdFromUri(app.getContentResolver().insert(TagsContract.contentUri, tag));
        ContentValues link = new ContentValues();
        link.put("recording_id", id(recording));
        link.put("tag_id", tagId);
        link.put("position", 1500);
        app.getContentResolver().insert(RecordingsContract.recordingTagsUri(id(recording)), link);
        sync();
        runService(RecordingsUploadService.class);

        // The uploaded recording's tag is in the cloud, as another device reads it.
        String cloudId = recordingValue("recording_cloud_id", "_id=?", id(recording));
        // Reads the tags in the cloud by recording cloud id, as another device would.
        List<Map<String, Object>> cloudTags = tagsOf(Collections.singletonList(cloudId));
        assertEquals(1, cloudTags.size());
        assertEquals("intro", cloudTags.get(0).get("data"));
        assertEquals(1500, cloudTags.get(0).get("position"));

        // Another device uploads a recording with a tag: both reach the library.
        String folder = remoteFile("Work", null).get("id").getAsString();
        // Created as another device would, in the Work folder found by title alone.
        File added = drive.files().insert(new File().setTitle("Remote.m4a").setMimeType("audio/mpeg")
                        .setParents(Collections.singletonList(new ParentReference().setId(folder))),
                new ByteArrayContent("audio/mpeg", "remote audio".getBytes(StandardCharsets.UTF_8))).execute();
        // A tag in the shape add_tags takes: its id, the recording's cloud id, its text, position
        // and type.
        Map<String, Object> remoteTag = new HashMap<>();
        remoteTag.put("id", "1");
        remoteTag.put("recording_cloud_id", added.getId());
        remoteTag.put("data", "chorus");
        remoteTag.put("position", 700);
        remoteTag.put("type", "null");
        Map<String, Object> params = new HashMap<>();
        params.put("tags", Collections.singletonList(remoteTag));
        // The tag is stored before the next sync pulls in the new file, so the recording and its
        // tag arrive in the same pass.
        ParseCloud.callFunction("add_tags", params);
        sync();

        // The new recording's local id, found by the cloud id the sync stored.
        String localId = recordingValue("_id", "recording_cloud_id=?", added.getId());
        try (android.database.Cursor c = app.getContentResolver().query(RecordingsContract.recordingTagsUri(localId),
                null, null, null, null)) {
            // Exactly one tag is linked, carrying the remote text and position.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("chorus", c.getString(c.getColumnIndexOrThrow("tag_data")));
            assertEquals(700, c.getInt(c.getColumnIndexOrThrow("position")));
        }
    }

    /**
     * Calls get_tags_for_recordings and casts its tags entry; the cast is unchecked, so a result
     * of another shape fails only when an element is used.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> tagsOf(List<String> recordingCloudIds) throws ParseException {
        Map<String, Object> params = new HashMap<>();
        params.put("recording_ids", recordingCloudIds);
        Map<String, Object> result = ParseCloud.callFunction("get_tags_for_recordings", params);
        return (List<Map<String, Object>>) result.get("tags");
    }
}
