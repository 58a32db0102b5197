/*
 * Backs up and restores three data sets through the platform backup helper framework: the default
 * shared preferences, the rate_me_maybe preferences file and the recording library database.
 * Backup and restore each run while holding the database's shared lock. This keeps the database
 * file from being copied or replaced while other code holding that lock writes to it.
 */
package com.ls.iris.apps.recorder;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.ls.iris.apps.recorder.provider.RecordLibraryDatabase;

import java.io.IOException;

public class RecorderBackupAgent extends BackupAgentHelper {

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        synchronized (RecordLibraryDatabase.getLock()) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onCreate() {
        // Matches the name the platform gives the default shared preferences file: the package
        // name followed by _preferences.
        String prefsName = getApplicationInfo().packageName + "_preferences";

        // Each key labels its data set in the backup stream; renaming a key means data saved under
        // the old key is no longer restored through this helper.
        addHelper("default_prefs", new SharedPreferencesBackupHelper(this, prefsName));
        addHelper("ratememaybe_prefs", new SharedPreferencesBackupHelper(this, "rate_me_maybe"));
        addHelper("database_recording", new DatabaseBackupHelper(this, "recordlibrary.db"));
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        synchronized (RecordLibraryDatabase.getLock()) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
