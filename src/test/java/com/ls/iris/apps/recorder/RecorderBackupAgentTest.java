/*
 * Checks that the recorder's backup agent carries the library database and the default preferences
 * through a backup and restore. A category row and a preference are written, the agent backs up
 * into Robolectric's recording output, the recorded entities are replayed as restore input, both
 * files are deleted, and after the restore they are opened directly and checked. The nested shadow
 * does the file copying that the platform does natively.
 */
package com.ls.iris.apps.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.ls.iris.apps.recorder.provider.CategoriesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The file-copying shadow below applies to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderBackupAgentTest.ShadowFileBackupHelperBase.class)
public class RecorderBackupAgentTest {

    /**
     * The platform copies backed-up files in native code, which Robolectric leaves out: this
     * copies them whole, in and out of the backup data, as the native part does on a device.
     */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackupHelperBase {
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                                                    ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
            // Each file present is written as one entity under the key at the same index, so files
            // and keys must line up; absent files are skipped and oldState is never read, so every
            // run writes a full backup.
            for (int i = 0; i < files.length; i++) {
                File file = new File(files[i]);
                if (file.exists()) {
                    byte[] bytes = Files.toByteArray(file);
                    // Header first with the byte count, then the bytes, as the output requires.
                    data.writeEntityHeader(keys[i], bytes.length);
                    data.writeEntityData(bytes, bytes.length);
                }
            }
        }

        @Implementation
        protected boolean writeFile(File file, BackupDataInputStream in) throws IOException {
            // Parent folders are made first, since the restore runs after the database folder's
            // files were deleted.
            file.getParentFile().mkdirs();
            // The entity's whole size is read in one pass; returning true reports the file as
            // written.
            byte[] bytes = new byte[in.size()];
            ByteStreams.readFully(in, bytes);
            Files.write(bytes, file);
            return true;
        }
    }

    @Test
    public void libraryAndSettingsAreBackedUpAndRestored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues category = new ContentValues();
        category.put("category_name", "Work");
        context.getContentResolver().insert(CategoriesContract.contentUri, category);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("preference_format", "pcm").commit();

        // The controller attaches the agent to the application and runs its onCreate before it is
        // used.
        RecorderBackupAgent agent = BackupAgentController.of(new RecorderBackupAgent()).create().get();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // The state file is created here for onBackup to write, and the same descriptor is handed
        // to onRestore.
        File state = new File(context.getCacheDir(), "backup.state");
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(state,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        // No old state is passed, as on a first backup.
        agent.onBackup(null, out, newState);
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        // The entities the agent wrote are copied, in order, into the input that onRestore reads.
        for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities()) {
            input.addEntity(entity);
        }

        File database = context.getDatabasePath("recordlibrary.db");
        // The database folder's parent is the app's data folder; the default preferences file is
        // shared_prefs/<package>_preferences.xml beside it.
        File prefs = new File(database.getParentFile().getParentFile(), "shared_prefs/" + context.getPackageName() + "_preferences.xml");
        // Both files must exist and be removed first, so the checks below can pass only on
        // restored data.
        assertTrue(context.deleteDatabase("recordlibrary.db"));
        assertTrue(prefs.delete());
        // 1 is handed over as the app version code of the backup.
        agent.onRestore(input.build(), 1, newState);

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.query("categories", new String[]{"category_name"}, null, null, null, null, null)) {
            // The restored database must carry user version 14 and the category written before the
            // backup.
            assertEquals(14, db.getVersion());
            c.moveToFirst();
            assertEquals("Work", c.getString(0));
        }
        // Read from the file rather than through SharedPreferences, whose already loaded instance
        // still holds the value in memory.
        assertTrue(Files.asCharSource(prefs, StandardCharsets.UTF_8).read().contains("\"preference_format\">pcm<"));
    }
}
