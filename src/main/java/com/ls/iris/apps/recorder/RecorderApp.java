/*
 * Sets up the application on creation. It touches the shared HTTP client holder, logs when every
 * promo feature is unlocked, initializes Parse and then the installation helper, and starts
 * analytics. When sync is allowed it starts the upload and download services. It then starts a
 * media scan of the recording directories and registers itself as a storage listener, so later
 * volume changes repeat that scan.
 */
package com.ls.iris.apps.recorder;

import android.content.Intent;
import android.content.SyncResult;

import com.ls.iris.apps.recorder.audio.MediaScannerService;
import com.ls.iris.apps.recorder.sync.InstallationHelper;
import com.ls.iris.apps.recorder.sync.RecordingsDownloadService;
import com.ls.iris.apps.recorder.sync.RecordingsUploadService;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.sync.SyncUtils;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.HttpClientHolder;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.common.AppConfig;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageListener;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.common.util.LogUtils;
import com.parse.Parse;

import java.util.Set;

public final class RecorderApp extends AppConfig implements StorageListener {

    private static final String TAG = LogUtils.getTag(RecorderApp.class);

    private void logUnlockedFeatures() {
        PromoHelper helper = PromoHelper.getInstance(this);
        if (helper.hasAllFeatures()) {
            LogUtils.debug(TAG, "All features unlocked!");
        }
    }

    /**
     * Parse.initialize runs before InstallationHelper.getInstance within this method, so the
     * helper is created after Parse is set up.
     */
    private void initParse() {
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
                "YOUR_PARSE_CLIENT_KEY");

        InstallationHelper.getInstance(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Called only for its side effect; the returned holder is not kept.
        HttpClientHolder.getInstance();

        logUnlockedFeatures();

        initParse();

        Analytics.initAnalytics(this);

        SyncSettings settings = SyncSettings.getInstance(this);
        // A fresh SyncResult is passed and never read afterwards, so only the returned boolean
        // decides whether both sync services are started together.
        if (SyncUtils.canSync(this, settings, new SyncResult(), false)) {
            Intent serviceIntent;

            serviceIntent = new Intent(this, RecordingsUploadService.class);
            startService(serviceIntent);

            serviceIntent = new Intent(this, RecordingsDownloadService.class);
            startService(serviceIntent);
        }

        // Imports the audio files found in the recording folders now, and again whenever the
        // storage receiver reports that the volumes changed.
        onVolumesChanged(Environment.getVolumes());
        // The listener is added after the direct call above, so the first scan comes from that
        // call rather than from a storage event.
        Environment.addListener(this);
    }

    /**
     * Ignores the volumes argument and reads Environment.getRecordingDirectories() again at call
     * time. The result is passed to the scanner service as the directory list for the scan action.
     */
    @Override
    public void onVolumesChanged(Set<StorageVolume> volumes) {
        Intent intent = new Intent("com.ls.iris.apps.recorder.ACTION_SCAN_DIRS", null, this, MediaScannerService.class);
        intent.putExtra("extra.EXTRA_DIRECTORIES", Environment.getRecordingDirectories());
        startService(intent);
    }
}
