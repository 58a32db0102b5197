/*
 * Checks the sync status service's two resets: switching to another account and clearing one
 * recording. Rows are written through the sync-adapter form of the provider uris so cloud ids and
 * statuses can be set directly. The reset request is found among the started services, and the
 * IntentService's handler is run with it on the test thread.
 */
package com.ls.iris.apps.recorder.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncStatusServiceTest extends SyncFixture {

    @Test
    public void anotherAccountStartsTheLibraryOverUnsynced() throws Exception {
        long categoryId = addCategory("Work");
        addRecording("local", "audio", categoryId);
        ContentValues values = new ContentValues();
        values.put("recording_cloud_id", "cloud-local");
        values.put("recording_cloud_sync_status", SyncStatus.SYNCED.statusCode);
        // The sync-adapter uri lets cloud id and status be written; with no selection every
        // recording row gets them.
        app.getContentResolver().update(SyncAdapterUris.asSyncAdapter(RecordingsContract.contentUri), values, null, null);
        values.clear();
        values.put("category_cloud_id", "folder-1");
        // Gives the category a folder id for the reset to clear.
        app.getContentResolver().update(SyncAdapterUris.asSyncAdapter(CategoriesContract.contentUri), values, null, null);
        values.clear();
        // A recording known only from the cloud: its _data is a web URL, not a local file.
        values.put("_display_name", "remote.m4a");
        values.put("_data", "https://drive.example/remote.m4a");
        values.put("recording_date_added", 1L);
        values.put("recording_title", "remote");
        values.put("recording_cloud_id", "cloud-remote");
        values.put("recording_cloud_sync_status", SyncStatus.SYNCED.statusCode);
        app.getContentResolver().insert(SyncAdapterUris.asSyncAdapter(RecordingsContract.contentUri), values);
        SyncSettings settings = SyncSettings.getInstance(app);
        // A pending remote delete left from the old account.
        settings.addDeletedRecording("cloud-old");

        shadowOf(app).clearStartedServices();
        // Switching account starts the clear request, maybe among other services.
        settings.setAccount(new Account("other@example.com", "com.google"), true);
        Intent request;
        // Skips other started services until the clear-sync-status action.
        do {
            request = shadowOf(app).getNextStartedService();
        } while (!"com.ls.iris.apps.recorder.sync.SyncStatusService.ACTION_CLEAR_SYNC_STATUS".equals(request.getAction()));
        Robolectric.buildIntentService(SyncStatusService.class, request).create().get().onHandleIntent(request);

        try (Cursor c = app.getContentResolver().query(RecordingsContract.contentUri,
                new String[]{"recording_title", "recording_cloud_id", "recording_cloud_sync_status"}, null, null, null)) {
            // Only the local recording is left: the cloud-only row is gone, and the local one has
            // no cloud id and is set to NONE.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("local", c.getString(0));
            assertNull(c.getString(1));
            assertEquals(SyncStatus.NONE.statusCode, c.getInt(2));
        }
        try (Cursor c = app.getContentResolver().query(CategoriesContract.contentUri, new String[]{"category_cloud_id"}, null, null, null)) {
            c.moveToFirst();
            // The category's folder id is cleared too.
            assertTrue(c.isNull(0));
        }
        // The pending delete from the old account is dropped.
        assertTrue(settings.getDeletedRecordings().isEmpty());
    }

    @Test
    public void clearingARecordingWithoutDataResetsItsStatus() throws Exception {
        // A row with no _data at all, inserted through the sync-adapter uri.
        ContentValues values = new ContentValues();
        values.put("_display_name", "remote.m4a");
        values.put("recording_date_added", 1L);
        values.put("recording_title", "remote");
        values.put("recording_cloud_id", "cloud-remote");
        values.put("recording_cloud_sync_status", SyncStatus.SYNCED.statusCode);
        Uri recording = app.getContentResolver().insert(SyncAdapterUris.asSyncAdapter(RecordingsContract.contentUri), values);

        shadowOf(app).clearStartedServices();
        // The request names the row by its plain recording uri, not the sync-adapter one.
        SyncStatusService.requestClearRecordingSyncStatus(app, RecordingsContract.recordingUri(recording.getLastPathSegment()));
        Intent request = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(SyncStatusService.class, request).create().get().onHandleIntent(request);

        // The row is kept and found by title, with its cloud id cleared and status NONE.
        assertNull(recordingValue("recording_cloud_id", "recording_title=?", "remote"));
        assertEquals(String.valueOf(SyncStatus.NONE.statusCode), recordingValue("recording_cloud_sync_status", "recording_title=?", "remote"));
    }
}
