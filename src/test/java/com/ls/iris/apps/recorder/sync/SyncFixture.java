package com.ls.iris.apps.recorder.sync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.api.services.drive.Drive;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.common.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import localdrive.LocalDriveServer;

/**
 * Sync tests' common ground: the local Drive server as the Drive client's root, a "com.google"
 * account in AccountManager, Wi-Fi on, sync switched on for the account, and helpers that play
 * the system (run the sync adapter, the traffic services) and the recorder (add rows).
 */
abstract class SyncFixture {
    static final String AUTHORITY = "com.ls.iris.apps.recorder.light.provider";

    final Application app = RuntimeEnvironment.getApplication();
    final Account account = new Account("user@example.com", "com.google");
    LocalDriveServer server;
    Drive drive;
    ContentProviderClient client;

    @Before
    public void startSync() throws Exception {
        // An earlier test may have left them holding its application (and this one without app_id).
        resetSingletons();
        PromoHelper.getInstance(app);
        server = new LocalDriveServer();
        System.setProperty("drive.root.url", server.getRootUrl());
        shadowOf(AccountManager.get(app)).addAccount(account);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SyncSettings settings = SyncSettings.getInstance(app);
        settings.setAccount(account, true);
        settings.setSyncEnabled(true, false);
        client = app.getContentResolver().acquireContentProviderClient(AUTHORITY);
        // Another device of the same account.
        drive = GoogleDriveAuthenticator.buildDriveService(app, GoogleDriveAuthenticator.buildCredential(app, account));
    }

    @After
    public void stopSync() throws Exception {
        client.release();
        server.stop();
        System.clearProperty("drive.root.url");
        resetSingletons();
    }

    /** Process-wide singletons hold the finished test's application. */
    private static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{SyncSettings.class, SyncFlagTracker.class, InstallationHelper.class,
                ParseNotificationManager.class, PromoHelper.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs a sync pass as the system runs it for the account. */
    SyncResult sync() {
        SyncResult result = new SyncResult();
        new RecordingsSyncAdapter(app, true).onPerformSync(account, new Bundle(), AUTHORITY, client, result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Starts an upload or download service and waits for its traffic thread to end. */
    void runService(Class<? extends TrafficSyncService> type) throws InterruptedException {
        TrafficSyncService service = Robolectric.setupService(type);
        service.onStartCommand(null, 0, 1);
        for (int i = 0; i < 600 && service.running; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    long addCategory(String name) {
        ContentValues values = new ContentValues();
        values.put("category_name", name);
        values.put("category_color", 0xFF3949AB);
        values.put("category_order", 1);
        return Long.parseLong(app.getContentResolver().insert(CategoriesContract.contentUri, values).getLastPathSegment());
    }

    /** Adds a recording as the recorder does: a file, its checksum, a file URI in _data. */
    Uri addRecording(String title, String content, long categoryId) throws IOException {
        File file = new File(app.getFilesDir(), title + ".m4a");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.toURI().toString());
        values.put("recording_checksum", FileUtils.computeChecksum(file));
        values.put("recording_date_added", file.lastModified() / 1000);
        values.put("recording_title", title);
        values.put("_display_name", title + ".m4a");
        values.put("mime_type", "audio/mpeg");
        values.put("_size", file.length());
        values.put("recording_duration", 1000L);
        values.put("recording_bookmark", false);
        if (categoryId > 0) {
            values.put("recording_category_id", categoryId);
        }
        return app.getContentResolver().insert(RecordingsContract.contentUri, values);
    }

    /** One value of the first matching recording row, or null. */
    String recordingValue(String column, String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(RecordingsContract.contentUri, new String[]{column}, selection, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The server's file with this title and parent (null for any parent), or null. */
    JsonObject remoteFile(String title, String parentId) {
        for (JsonObject file : server.allFiles()) {
            if (file.get("title").getAsString().equals(title)) {
                for (JsonElement parent : file.getAsJsonArray("parents")) {
                    if (parentId == null || parent.getAsJsonObject().get("id").getAsString().equals(parentId)) {
                        return file;
                    }
                }
            }
        }
        return null;
    }
}
