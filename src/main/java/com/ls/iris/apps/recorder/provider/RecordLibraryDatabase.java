/*
 * Opens and versions the SQLite store behind the recordings library: recordings, categories, tags
 * and the recordings_tags link table, plus triggers that stamp update times and remove links on
 * delete. SQLiteOpenHelper calls onCreate for a new file, onOpen on every open, and onUpgrade with
 * the stored version. onUpgrade runs stepwise migrations in a fall-through chain that starts at
 * the stored version; when the chain does not reach 14, it drops the tables and calls onCreate.
 * Schema work holds a single static lock, which getLock returns for use by other code. The last
 * migration also reads files on disk and passes the saved sync account settings to other sync
 * classes.
 */
package com.ls.iris.apps.recorder.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;
import com.ls.iris.apps.recorder.sync.SyncFolder;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.sync.SyncStatus;
import com.ls.iris.apps.recorder.sync.SyncStatusService;
import com.ls.iris.apps.recorder.sync.SyncUtils;
import com.ls.iris.apps.recorder.sync.InstallationHelper;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.common.util.FileUtils;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagStorage;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection;

import java.io.File;
import java.io.IOException;

public class RecordLibraryDatabase extends SQLiteOpenHelper {

    /**
     * Static, so one monitor is shared by every instance; onCreate, onOpen, the rebuild in
     * onUpgrade and each migration step hold it around their statements.
     */
    private final static Object lock = new Object();

    private static final String databaseName = "recordlibrary.db";
    /**
     * Used only by migrateFrom12To13 and migrateFrom13To14, to reach shared preferences and the
     * sync helpers.
     */
    private final Context context;

    /**
     * Package-private. Version 14 is the schema onCreate builds and the number onUpgrade must
     * reach; raising it needs a new migration case and an onCreate that matches the result.
     */
    RecordLibraryDatabase(Context context) {
        super(context, databaseName, null, 14);
        this.context = context;
    }

    /**
     * Returns the same static monitor the schema code locks, so a caller synchronising on it
     * cannot run while a create, open or migration step holds it.
     */
    public static Object getLock() {
        return lock;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (lock) {
            // One transaction, so a failure in any statement leaves no partial schema;
            // endTransaction in finally rolls back unless setTransactionSuccessful was reached.
            db.beginTransaction();
            try {
                // recording_category_id uses ON DELETE SET NULL, so deleting a category leaves its
                // recordings uncategorised; this takes effect only when onOpen has turned foreign
                // keys on.
                db.execSQL("CREATE TABLE recordings(_id INTEGER PRIMARY KEY AUTOINCREMENT, _size INTEGER NOT NULL DEFAULT 0, _display_name TEXT NOT NULL," +
                        "_data TEXT, recording_checksum TEXT, mime_type TEXT, recording_date_added INTEGER NOT NULL, recording_duration INTEGER, recording_bookmark INTEGER " +
                        ", recording_category_id INTEGER REFERENCES categories(_id) ON DELETE SET NULL, recording_title TEXT NOT NULL, recording_cloud_id TEXT" +
                        ", recording_cloud_sync_status INTEGER, recording_cloud_pin_status INTEGER, recording_updated_on INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE categories(_id INTEGER PRIMARY KEY AUTOINCREMENT, category_order INTEGER, category_name TEXT NOT NULL, category_color INTEGER" +
                        ", category_cloud_id TEXT, category_updated_on INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE tags(_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_type TEXT, tag_data TEXT NOT NULL" +
                        ", tag_cloud_id TEXT, tag_cloud_sync_status INTEGER, tag_updated_on INTEGER NOT NULL DEFAULT 0)");
                // ON CONFLICT REPLACE makes a second insert of the same recording and tag pair
                // replace the old row. Example: inserting (5, 9, 1200) over an existing (5, 9,
                // 300) leaves one row with position 1200.
                db.execSQL("CREATE TABLE recordings_tags(_id INTEGER PRIMARY KEY AUTOINCREMENT, recording_id INTEGER NOT NULL, tag_id INTEGER NOT NULL" +
                        ", position INTEGER NOT NULL DEFAULT 0, UNIQUE (recording_id,tag_id) ON CONFLICT REPLACE)");
                // recordings_tags declares no foreign keys, so these two triggers are what remove
                // link rows when a recording or a tag is deleted.
                db.execSQL("CREATE TRIGGER recording_tag_delete AFTER DELETE ON recordings BEGIN DELETE FROM recordings_tags WHERE recordings_tags.recording_id=old._id; END;");
                db.execSQL("CREATE TRIGGER tags_delete AFTER DELETE ON tags BEGIN DELETE FROM recordings_tags WHERE tag_id=old._id; END;");
                // The insert triggers overwrite any updated_on value an insert supplies with the
                // current time in seconds, as strftime '%s' yields.
                db.execSQL("CREATE TRIGGER recording_inserted_on AFTER INSERT ON recordings " +
                        "BEGIN UPDATE recordings SET recording_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE recordings._id=NEW._id; END;");
                // Fires only when one of the listed columns is written, so changes to sync status,
                // cloud id, path or checksum keep the old stamp. The trigger's own write to
                // recording_updated_on is not in its column list, so it does not fire itself
                // again.
                db.execSQL("CREATE TRIGGER recording_updated_on AFTER UPDATE OF recording_title,recording_bookmark,recording_category_id ON recordings " +
                        "BEGIN UPDATE recordings SET recording_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE recordings._id=NEW._id; END;");
                db.execSQL("CREATE TRIGGER category_inserted_on AFTER INSERT ON categories " +
                        "BEGIN UPDATE categories SET category_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE categories._id=NEW._id; END;");
                db.execSQL("CREATE TRIGGER category_updated_on AFTER UPDATE OF category_name,category_color,category_order ON categories " +
                        "BEGIN UPDATE categories SET category_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE categories._id=NEW._id; END;");
                db.execSQL("CREATE TRIGGER tag_inserted_on AFTER INSERT ON tags " +
                        "BEGIN UPDATE tags SET tag_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE tags._id=NEW._id; END;");
                db.execSQL("CREATE TRIGGER tag_updated_on AFTER UPDATE OF tag_data,tag_type ON tags " +
                        "BEGIN UPDATE tags SET tag_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE tags._id=NEW._id; END;");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onOpen(final SQLiteDatabase db) {
        super.onOpen(db);
        synchronized (lock) {
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db == null) {
            throw new NullPointerException("onUpgrade(): db is null");
        }
        LogUtils.info(RecordLibraryDatabase.class.getSimpleName(), String.format("Migrating database from ver %d to %d", oldVersion, newVersion));
        long start = System.currentTimeMillis();
        try {
            // Cases fall through with no break: starting at the stored version, each step runs in
            // order up to 14, and oldVersion records the last version reached. Example: stored
            // version 11 runs 11 to 12, 12 to 13 and 13 to 14, ending with oldVersion 14. A
            // version below 8 matches default, keeps its value and leads to the rebuild below.
            switch (oldVersion) {
                case 8:
                    migrateFrom8To9(db);
                    oldVersion = 9;
                case 9:
                    migrateFrom9To10(db);
                    oldVersion = 10;
                case 10:
                    migrateFrom10To11(db);
                    oldVersion = 11;
                case 11:
                    migrateFrom11To12(db);
                    oldVersion = 12;
                case 12:
                    migrateFrom12To13(db);
                    oldVersion = 13;
                case 13:
                    migrateFrom13To14(db); // see migrateFrom13To14, _data is also needed to be updated
                    oldVersion = 14;
                    break;
                default:
                    break;
            }
            LogUtils.info(RecordLibraryDatabase.class.getSimpleName(), String.format("Migration took %d millis", System.currentTimeMillis() - start));
        } catch (SQLiteException e) {
            LogUtils.logWarning(RecordLibraryDatabase.class.getSimpleName(), "Migration failed");
            e.printStackTrace();
            // The failed step's own transaction dooms the helper's upgrade transaction, so that one
            // is rolled back here and a new one holds the rebuild below and the new version.
            db.endTransaction();
            db.beginTransaction();
        }
        if (oldVersion != 14) {
            // the migration did not reach the current version - drop all tables and create new ones.
            LogUtils.logWarning(RecordLibraryDatabase.class.getSimpleName(), "Re-creating database from scratch");
            synchronized (lock) {
                db.beginTransaction();
                try {
                    // All user data is lost on this path. SQLite drops a table's triggers along
                    // with the table, and the two delete triggers are also dropped by name.
                    // tag_types is listed because versions 9 to 11 still have it.
                    db.execSQL("DROP TABLE IF EXISTS recordings");
                    db.execSQL("DROP TABLE IF EXISTS categories");
                    db.execSQL("DROP TABLE IF EXISTS tags");
                    db.execSQL("DROP TABLE IF EXISTS tag_types");
                    db.execSQL("DROP TABLE IF EXISTS recordings_tags");
                    db.execSQL("DROP TRIGGER IF EXISTS recording_tag_delete");
                    db.execSQL("DROP TRIGGER IF EXISTS tags_delete");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // onCreate builds the version 14 schema inside the transaction that is still open,
            // either the helper's own upgrade transaction or the one begun in the catch above.
            onCreate(db);
        }
    }

    /**
     * Copies each old recording into a rebuilt recordings table with new ids, derives the display
     * name and size from the file path, and moves tags from per-recording tag files on the storage
     * volume into the new tags and recordings_tags tables.
     */
    private void migrateFrom8To9(SQLiteDatabase db) {
        synchronized (lock) {
            db.beginTransaction();
            // The old table is renamed first so its rows can still be read while the new table
            // takes the name; it is dropped only after the loop, inside the same transaction.
            db.execSQL("ALTER TABLE recordings RENAME TO recordings_old");
            db.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, _size INTEGER NOT NULL DEFAULT 0, _display_name TEXT NOT NULL, _data TEXT, recording_date_added INTEGER NOT NULL, recording_duration INTEGER, recording_bookmark INTEGER, recording_category_id INTEGER REFERENCES categories (_id) ON DELETE SET NULL, recording_progress INTEGER, recording_title TEXT NOT NULL, recording_cloud_id TEXT)");
            db.execSQL("CREATE TABLE tag_types (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_type TEXT NOT NULL)");
            db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_type_id INTEGER NOT NULL, tag_data TEXT NOT NULL)");
            db.execSQL("CREATE TABLE recordings_tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, recording_id INTEGER NOT NULL, tag_id INTEGER NOT NULL, position INTEGER NOT NULL DEFAULT 0, UNIQUE (recording_id,tag_id) ON CONFLICT REPLACE)");
            db.execSQL("CREATE TRIGGER recording_tag_delete AFTER DELETE ON recordings BEGIN DELETE FROM recordings_tags WHERE recordings_tags.recording_id=old._id; END;");
            db.execSQL("CREATE TRIGGER tags_delete AFTER DELETE ON tags BEGIN DELETE FROM recordings_tags WHERE tag_id=old.tags._id; END;");
            // Type ids 1 and 2 are fixed here so that rows can refer to them by number.
            db.execSQL("INSERT INTO tag_types VALUES (1, 'Text')");
            db.execSQL("INSERT INTO tag_types VALUES (2, 'Hashtag')");
            // Indices 0 to 6 are read as old id, title, duration, bookmark, date added, path and
            // category. They must stay in step with the column order of
            // RecordingListProjection.projection.
            Cursor cursor = db.query("recordings_old", RecordingListProjection.projection, null, null, null, null, null);
            if (cursor != null) {
                try {
                    ContentValues values = new ContentValues(11);
                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {
                        values.clear();
                        values.put("recording_date_added", cursor.getLong(4));
                        values.put("recording_duration", cursor.getLong(2));
                        values.put("recording_bookmark", cursor.getInt(3));
                        values.put("recording_category_id", cursor.isNull(6) ? null : cursor.getLong(6));
                        values.put("recording_title", cursor.getString(1));
                        values.put(MediaStore.Audio.AudioColumns.DATA, cursor.getString(5));
                        final String filePath = values.getAsString(MediaStore.Audio.AudioColumns.DATA);
                        // Rows with no path are not copied, so they disappear when recordings_old
                        // is dropped, and their tag files are never read. File.length() gives 0
                        // for a missing file, so a recording whose file is gone is still copied
                        // with size 0.
                        if (filePath != null) {
                            // file name
                            values.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, FileUtils.getFileName(filePath));
                            // file size:
                            values.put(MediaStore.Audio.AudioColumns.SIZE, new File(cursor.getString(5)).length());
                            // The insert assigns a new id. Tag links below use this new id, while
                            // the tag file is looked up by the old id read from column 0.
                            final long recordId = db.insert("recordings", null, values); // got the new record Id

                            // open tags. Rename the file (just in case)

                            final long oldRecordId = cursor.getLong(0);
                            // A path on no known volume skips the tag lookup, so that recording
                            // ends up with no tags.
                            final StorageVolume volume = Environment.findVolumeContaining(filePath);
                            // try to find the tag file
                            if (volume != null) {
                                File tagFile = TagStorage.getTagFile(Environment.getRecordingDirectoryFor(volume), oldRecordId);
                                try {
                                    if (tagFile.exists()) {
                                        try {
                                            TagsCollection tags = TagStorage.loadTags(tagFile);
                                            if (tags != null) {
                                                // Each tag gets its own tags row, not shared between
                                                // recordings, and its time becomes the link's
                                                // position. Example: a tag file with two tags at
                                                // times 1000 and 5000 yields two tags rows and two
                                                // recordings_tags rows with positions 1000 and 5000.
                                                for (int i = 0, size = tags.size(); i < size; ++i) {
                                                    values.clear();
                                                    Tag tag = tags.getTag(i);
                                                    values.put("tag_data", tag.getLabel());
                                                    values.put("tag_type_id", 0);
                                                    long tagId = db.insert("tags", null, values);
                                                    values.clear();
                                                    values.put("recording_id", recordId);
                                                    values.put("tag_id", tagId);
                                                    values.put("position", tag.getTime());
                                                    db.insert("recordings_tags", null, values);
                                                }
                                            }
                                        } catch (IOException e) {
                                            // An IOException while loading is only printed; the
                                            // tag file stays as it is, and the recording keeps
                                            // whatever tags were inserted before the failure.
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    // tag file cannot be deserialized, the file is probably broken anyway and we rename it
                                    e.printStackTrace();
                                    // Any other failure renames the tag file in its own directory
                                    // with a .broken suffix added to its name; renameTo reports
                                    // failure by returning false, and that result is not checked.
                                    tagFile.renameTo(new File(tagFile.getParent(), tagFile.getName() + ".broken"));
                                }
                            }

                        }
                        cursor.moveToNext();
                    }
                    db.execSQL("DROP TABLE recordings_old");
                    db.setTransactionSuccessful();
                } finally {
                    cursor.close();
                    db.endTransaction();
                }
            }
        }
    }

    /** Fill mime type column with mime types based on file extensions **/
    private void migrateFrom9To10(SQLiteDatabase db) {
        synchronized (lock) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE recordings ADD COLUMN mime_type TEXT");
                // Reads with CategoryNameProjection.projection, taking index 0 as the row id and
                // index 1 as the display name, so that projection's column order must match these
                // indices.
                Cursor cursor = db.query("recordings", CategoryNameProjection.projection, null, null, null, null, null);
                if (cursor != null) {
                    try {
                        ContentValues values = new ContentValues();
                        cursor.moveToFirst();
                        while (cursor.isAfterLast() == false) {
                            final String displayName = cursor.getString(1);
                            if (displayName != null) {
                                // The extension comes from the display name, not the path.
                                // Example: 'memo.m4a' gives 'm4a', which MimeTypeMap maps to its
                                // registered MIME type; a name with no dot gives an empty
                                // extension, and an extension MimeTypeMap does not know gives
                                // null, stored as NULL.
                                final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Files.getFileExtension(displayName));
                                values.clear();
                                values.put("mime_type", mimeType);
                                db.update("recordings", values, "_id=?", new String[]{cursor.getString(0)});
                            }

                            cursor.moveToNext();
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                    }
                }

            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Rebuilds recordings to add recording_cloud_sync_status. recording_progress from version 9 is
     * not carried over. Indices 0 to 11 must match the column order of
     * RecordingsProjection.projection.
     */
    private void migrateFrom10To11(SQLiteDatabase db) {
        synchronized (lock) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE recordings RENAME TO recordings_old");
                db.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, _size INTEGER NOT NULL DEFAULT 0, _display_name TEXT NOT NULL, " +
                        "_data TEXT, mime_type TEXT, recording_date_added INTEGER NOT NULL, recording_duration INTEGER, recording_bookmark INTEGER" +
                        ", recording_category_id INTEGER REFERENCES categories (_id) ON DELETE SET NULL, recording_title TEXT NOT NULL, recording_cloud_id TEXT" +
                        ", recording_cloud_sync_status INTEGER)");
                Cursor cursor = db.query("recordings_old", RecordingsProjection.projection, null, null, null, null, null);
                if (cursor != null) {
                    try {
                        ContentValues values = new ContentValues(12);
                        cursor.moveToFirst();
                        while (cursor.isAfterLast() == false) {
                            // The id is kept, so recordings_tags still points at the same recordings.
                            values.put("_id", cursor.getLong(11));
                            values.put("_size", cursor.getLong(0));
                            values.put("_display_name", cursor.getString(1));
                            values.put("_data", cursor.getString(2));
                            values.put("mime_type", cursor.getString(3));
                            values.put("recording_title", cursor.getString(8));
                            values.put("recording_date_added", cursor.getLong(4));
                            values.put("recording_duration", cursor.getLong(5));
                            values.put("recording_bookmark", cursor.getInt(6));
                            // isNull is checked so a recording without a category stays NULL
                            // instead of getting the 0 that getLong returns for NULL, which would
                            // point at no category.
                            values.put("recording_category_id", cursor.isNull(7) ? null : cursor.getLong(7));
                            values.put("recording_cloud_id", cursor.getString(9));
                            values.put("recording_cloud_sync_status", cursor.getInt(10));

                            db.insert("recordings", null, values);
                            values.clear();
                            cursor.moveToNext();
                        }
                        db.execSQL("DROP TABLE recordings_old");
                        // categories needs no rebuild: its new cloud id column is added in place,
                        // after the copy, in the same transaction.
                        db.execSQL("ALTER TABLE categories ADD COLUMN category_cloud_id TEXT");
                        db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                    }
                }

            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Replaces the tag type table with a text column. tags is rebuilt keeping each tag's id and
     * data, so existing recordings_tags links stay valid, while tag_type and tag_cloud_id start as
     * NULL for every migrated tag.
     */
    private void migrateFrom11To12(SQLiteDatabase db) {
        synchronized (lock) {
            db.beginTransaction();
            try {
                // kill tag types
                db.execSQL("DROP TABLE tag_types");
                // re-create the tags table with a text tag type
                db.execSQL("ALTER TABLE tags RENAME TO tags_old");
                db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_type TEXT, tag_data TEXT NOT NULL," +
                        " tag_cloud_id TEXT)");

                // TagProjection.projection must list the id at index 0 and the tag data at index
                // 1.
                Cursor cursor = db.query("tags_old", TagProjection.projection, null, null, null, null, null);
                if (cursor != null) {
                    try {
                        ContentValues values = new ContentValues(2);
                        cursor.moveToFirst();
                        while (cursor.isAfterLast() == false) {
                            values.put("_id", cursor.getLong(0));
                            values.put("tag_data", cursor.getString(1));
                            db.insert("tags", null, values);
                            values.clear();
                            cursor.moveToNext();
                        }
                        db.execSQL("DROP TABLE tags_old");
                        db.setTransactionSuccessful();
                    } finally {
                        cursor.close();
                    }
                }

            } finally {
                db.endTransaction();
            }
        }
    }

    private void migrateFrom12To13(SQLiteDatabase db) {
        // The 'sync.what' preference is removed before the schema change and outside the
        // transaction, so it stays removed even if the step below rolls back.
        context.getSharedPreferences("SyncSettings", Context.MODE_PRIVATE).edit().remove("sync.what").apply();
        synchronized (lock) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE tags ADD COLUMN tag_cloud_sync_status INTEGER");
                ContentValues values = new ContentValues(1);
                // The new column starts as NULL on every row; tags that already have a cloud id
                // are set to NEEDS_UPDATE, and tags without one keep NULL.
                values.put("tag_cloud_sync_status", SyncStatus.NEEDS_UPDATE.statusCode);
                db.update("tags", values, "tag_cloud_id NOT NULL", null);
                values.clear();
                values.put("recording_cloud_sync_status", SyncStatus.SYNCED.statusCode);
                // Recordings with a cloud id and either no status or status NONE become SYNCED;
                // any other status is left as it is. The status code is concatenated into the
                // where clause, not bound as an argument.
                db.update("recordings", values, "recording_cloud_id NOT NULL AND (" +
                                "recording_cloud_sync_status IS NULL OR recording_cloud_sync_status=" + SyncStatus.NONE.statusCode + ")",
                        null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Adds checksum, pin status and update-time columns with their triggers, rewrites each stored
     * path as a file URI with a fresh checksum, and deletes rows whose file is missing or
     * unreadable. It then hands the saved sync account and folder to InstallationHelper and
     * requests that all items be marked as changed.
     */
    private void migrateFrom13To14(SQLiteDatabase db) {
        synchronized (lock) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE recordings ADD COLUMN recording_checksum TEXT");
                db.execSQL("ALTER TABLE recordings ADD COLUMN recording_cloud_pin_status INTEGER");

                // ALTER TABLE ADD COLUMN allows NOT NULL here only because a default is given;
                // existing rows start at 0 and are stamped further below.
                db.execSQL("ALTER TABLE recordings ADD COLUMN recording_updated_on INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE categories ADD COLUMN category_updated_on INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE tags ADD COLUMN tag_updated_on INTEGER NOT NULL DEFAULT 0");
                // create triggers for "updated_on" columns
                db.execSQL("CREATE TRIGGER recording_inserted_on AFTER INSERT ON recordings " +
                        "BEGIN UPDATE recordings SET recording_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE recordings._id=NEW._id; END;");
                db.execSQL("CREATE TRIGGER recording_updated_on AFTER UPDATE OF recording_title,recording_bookmark,recording_category_id ON recordings " +
                        "BEGIN UPDATE recordings SET recording_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE recordings._id=NEW._id; END;");
                db.execSQL("CREATE TRIGGER category_inserted_on AFTER INSERT ON categories " +
                        "BEGIN UPDATE categories SET category_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE categories._id=NEW._id; END;");
                db.execSQL("CREATE TRIGGER category_updated_on AFTER UPDATE OF category_name,category_color,category_order ON categories " +
                        "BEGIN UPDATE categories SET category_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE categories._id=NEW._id; END;");
                db.execSQL("CREATE TRIGGER tag_inserted_on AFTER INSERT ON tags " +
                        "BEGIN UPDATE tags SET tag_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE tags._id=NEW._id; END;");
                db.execSQL("CREATE TRIGGER tag_updated_on AFTER UPDATE OF tag_data,tag_type ON tags " +
                        "BEGIN UPDATE tags SET tag_updated_on=strftime('%s', datetime('now', 'localtime'), 'utc') WHERE tags._id=NEW._id; END;");

                // re-create the tags_delete trigger so that it references old._id
                db.execSQL("DROP TRIGGER IF EXISTS tags_delete");
                db.execSQL("CREATE TRIGGER tags_delete AFTER DELETE ON tags BEGIN DELETE FROM recordings_tags WHERE " +
                        "tag_id=old._id; END;");

                // Checksum
                long now = System.currentTimeMillis() / 1000;
                Cursor cursor = db.query("recordings", new String[] {"_id", "_data"},
                        "_data NOT NULL", null, null, null, null);
                // A null cursor throws instead of skipping the loop, so onUpgrade's catch sends
                // the database to a full rebuild.
                if (cursor == null) {
                    throw new SQLiteException("The cursor is null");
                }
                try {
                    ContentValues values = new ContentValues(5);
                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {
                        final String id = cursor.getString(0);
                        final String dataPath = cursor.getString(1);
                        // dataPath is non-null here because the query filters on _data NOT NULL.
                        File f = new File(dataPath);
                        if (f.exists()) {
                            try {
                                // Each kept recording has its cloud id cleared and its status
                                // reset to NONE. The explicit recording_updated_on below is kept,
                                // because none of the columns written here is watched by the
                                // recording_updated_on trigger.
                                values.putNull("recording_cloud_id");
                                values.put("recording_cloud_sync_status", SyncStatus.NONE.statusCode);
                                final String checksum = FileUtils.computeChecksum(f);
                                values.put("recording_checksum", checksum);
                                // _data is stored as a file URI instead of an absolute path
                                final String uri = f.toURI().toString();
                                // Example: '/storage/emulated/0/Rec/a.m4a' is stored as
                                // 'file:/storage/emulated/0/Rec/a.m4a'.
                                values.put("_data", uri);
                                values.put("recording_updated_on", now);
                                db.update("recordings", values, "_id=?", new String[] {id});
                                values.clear();
                            } catch (IOException e) {
                                LogUtils.logWarning(RecordLibraryDatabase.class.getSimpleName(), "migrateFrom13To14(): failed to compute checksum. The file will be removed from database");
                                // Deleting the row fires recording_tag_delete, so the recording's
                                // tag links go with it; the same holds for the missing-file branch
                                // below.
                                db.delete("recordings", "_id=?", new String[] {id});
                            }
                        } else {
                            LogUtils.logWarning(RecordLibraryDatabase.class.getSimpleName(), "migrateFrom13To14(): file does not exist. The file will be removed from database");
                            db.delete("recordings", "_id=?", new String[] {id});
                        }

                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
                // Every category and tag gets the same stamp, replacing the 0 that the new columns
                // gave them.
                ContentValues values = new ContentValues(1);
                values.put("category_updated_on", now);
                db.update("categories", values, null, null);
                values.clear();
                values.put("tag_updated_on", now);
                db.update("tags", values, null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Reached only when the transaction above finished without an exception; by then the lock
        // has been released.
        SyncSettings settings = SyncSettings.getInstance(context);
        final String email = settings.getAccountName();
        final SyncFolder syncFolder = settings.getSyncFolder();
        // Account and folder are passed together when both are set; with only an account, sync is
        // also subscribed if it is active; with only a folder, just the folder is passed; with
        // neither, nothing is passed.
        if (email != null && syncFolder != null) {
            InstallationHelper.getInstance(context).setSyncAccountAndFolder(email, syncFolder.folderName);
        } else if (email != null) {
            InstallationHelper.getInstance(context).setSyncAccount(email);
            if (settings.isSyncActive()) {
                InstallationHelper.getInstance(context).subscribeSync();
            }
        } else if (syncFolder != null) {
            InstallationHelper.getInstance(context).setSyncFolder(syncFolder.folderName);
        }
        // Both requests are made on every run of this step that gets this far; 511 is passed to
        // requestSyncFlag as it stands.
        SyncStatusService.requestMarkAllItemsAsChanged(context);
        SyncUtils.requestSyncFlag(context, 511);
    }


}
