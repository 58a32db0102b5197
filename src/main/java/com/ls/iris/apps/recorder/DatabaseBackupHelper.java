/*
 * Backs up a named database with the platform file backup helper. That helper takes paths relative
 * to the app's files directory, so the constructor turns the database's location into such a path.
 */
package com.ls.iris.apps.recorder;

import android.app.backup.FileBackupHelper;
import android.content.Context;

import java.io.File;

final class DatabaseBackupHelper extends FileBackupHelper {

    /**
     * Keeps only the name of the database's parent directory. For example, recordlibrary.db in a
     * directory named databases gives ../databases/recordlibrary.db, which is correct only while
     * that directory sits beside the files directory.
     */
    private static String buildBackupPath(
            Context context,
            String databaseName
    ) {
        File databaseFile = context.getDatabasePath(databaseName);
        File parentFile = databaseFile.getParentFile();
        final String parentDirectory = parentFile.getName();
        return ".." + File.separator + parentDirectory + File.separator + databaseName;
    }

    public DatabaseBackupHelper(final Context context, String databaseName) {
        super(context, buildBackupPath(context, databaseName));
    }
}
