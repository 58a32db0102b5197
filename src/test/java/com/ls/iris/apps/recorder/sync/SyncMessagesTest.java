/*
 * Checks that a push from another installation of the same account marks a synced recording as
 * needing an update. The recording is synced and uploaded, and the test waits until the current
 * installation records the sync folder, then saves it. It then sends a push aimed by account and
 * folder, and reads the row's status.
 */
package com.ls.iris.apps.recorder.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncMessagesTest extends SyncFixture {

    @Test
    public void pushFromAnotherInstallationIsApplied() throws Exception {
        String id = addRecording("Meeting", "meeting audio", 0).getLastPathSegment();
        sync();
        runService(RecordingsUploadService.class);
        String cloudId = recordingValue("recording_cloud_id", "_id=?", id);
        String folder = SyncSettings.getInstance(app).getSyncFolder().folderName;
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Polls at most 600 times, 50 ms apart, so about 30 seconds, for the installation's
        // sync_folder to match.
        for (int i = 0; i < 600 && !folder.equals(installation.get("sync_folder")); i++) {
            Thread.sleep(50);
        }
        // Saved so the push query below can match this installation by account and folder.
        InstallationHelper.saveInstallation(installation, false);

        // Another installation of the account tells that the recording changed.
        JSONObject data = new JSONObject().put("action", "com.ls.iris.apps.recorder.ACTION_SYNC")
                .put("sync_item", "sync_item_recordings").put("sync_item_status", "sync_item_status_needs_update")
                .put("sync_item_ids", new JSONArray().put(cloudId));
        ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
        // Only an installation whose app_uuid is another-installation is left out, so this one
        // still gets the push.
        query.whereNotEqualTo("app_uuid", "another-installation");
        query.whereEqualTo("sync_account", account.name);
        query.whereEqualTo("sync_folder", folder);
        ParsePush push = new ParsePush();
        push.setQuery(query);
        push.setData(data);
        push.send();
        // The push is handled on the main looper, so it is idled before the row is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The pushed cloud id leads back to the local row, which is now NEEDS_UPDATE.
        assertEquals(String.valueOf(SyncStatus.NEEDS_UPDATE.statusCode), recordingValue("recording_cloud_sync_status", "_id=?", id));
    }
}
