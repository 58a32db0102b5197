/*
 * Serves the recorder's library of categories, recordings, tags and recording-tag links from a
 * SQLite database through the ContentProvider interface. Each entry point matches the Uri against
 * one static table of codes. It turns the code into a SelectionBuilder scoped to a table or join,
 * and for item Uris to one row id, then runs the statement while holding RecordLibraryDatabase's
 * shared lock. Writes made outside a sync-adapter call while sync is active also record cloud ids
 * or sync statuses and request a sync through SyncUtils. Observers and the backup service are told
 * of a change only when no transaction is open; applyBatch, which wraps its operations in one
 * transaction, sends those notifications itself once the batch succeeds.
 */
package com.ls.iris.apps.recorder.provider;

import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.sync.SyncStatus;
import com.ls.iris.apps.recorder.sync.SyncUtils;
import com.ls.iris.apps.recorder.utils.SelectionBuilder;
import com.ls.iris.apps.recorder.utils.SqlUtils;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * onCreate must run before any other method, since every request reads dbHelper and the write
 * paths read backupManager.
 */
public final class RecordLibraryProvider extends ContentProvider{

    /**
     * Log tag for the warnings written by openFile and query.
     */
    private static final String TAG = LogUtils.getTag(RecordLibraryProvider.class);
    /**
     * Created in onCreate. Each request asks it for a database handle: query asks for a readable
     * one, and every other method asks for a writable one, including the lookups in getType,
     * getStreamTypes and openFile.
     */
    private RecordLibraryDatabase dbHelper;
    /**
     * Told of each change made outside a transaction, and once per successful batch, so the
     * platform's backup service can schedule a backup.
     */
    private BackupManager backupManager;

    /**
     * Built during class initialisation and shared by all instances. The int codes below are
     * compile-time constants, so their values are already in place here even though they are
     * declared after this field.
     */
    private static UriMatcher uriMatcher = buildUriMatcher();
    /**
     * Codes are grouped by table: the 100s for categories, the 200s for recordings and their
     * joins, the 300s for tags. The values only need to be distinct, because they are only
     * compared against the result of uriMatcher.match.
     */
    private static final int CATEGORIES_DIR = 100;
    private static final int CATEGORIES_ITEM = 101;
    private static final int RECORDINGS_DIR = 200;
    private static final int RECORDINGS_ITEM = 201;
    private static final int RECORDINGS_WITH_CATEGORIES = 204;
    private static final int RECORDINGS_COUNT_IN_CATEGORIES = 205;
    private static final int RECORDINGS_ITEM_WITH_CATEGORIES = 206;
    private static final int RECORDINGS_ITEM_TAGS_DIR = 207;
    private static final int TAGS_DIR = 300;
    private static final int TAGS_ITEM = 301;
    private static final int TAGS_WITH_RECORDINGS = 302;
    /**
     * Maps each path under the provider's authority to a code. The literal segments
     * with_categories, count_in_categories and with_recordings are added before the * wildcard at
     * the same level. UriMatcher tries a node's children in the order they were added and takes
     * the first match, so adding a wildcard line earlier would make those literal paths resolve as
     * item ids.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Same authority string as SyncAdapterUris.CONTENT_URI. Uris under any other authority
        // match nothing and are rejected as unknown.
        final String authority = "com.ls.iris.apps.recorder.light.provider";

        matcher.addURI(authority, "categories", CATEGORIES_DIR);
        matcher.addURI(authority, "categories/*", CATEGORIES_ITEM);
        matcher.addURI(authority, "recordings", RECORDINGS_DIR);
        matcher.addURI(authority, "recordings/with_categories", RECORDINGS_WITH_CATEGORIES);
        matcher.addURI(authority, "recordings/count_in_categories", RECORDINGS_COUNT_IN_CATEGORIES);
        matcher.addURI(authority, "recordings/*/with_categories", RECORDINGS_ITEM_WITH_CATEGORIES);
        matcher.addURI(authority, "recordings/*/tags", RECORDINGS_ITEM_TAGS_DIR);
        matcher.addURI(authority, "recordings/*", RECORDINGS_ITEM);
        matcher.addURI(authority, "tags", TAGS_DIR);
        matcher.addURI(authority, "tags/with_recordings", TAGS_WITH_RECORDINGS);
        matcher.addURI(authority, "tags/*", TAGS_ITEM);
        return matcher;
    }
	
    /**
     * Builds the single-table selection used by delete, update and getType. Only the seven codes
     * listed are handled. The join-only codes and unmatched Uris throw
     * UnsupportedOperationException, so recordings/with_categories,
     * recordings/count_in_categories, recordings/<id>/with_categories and tags/with_recordings can
     * be read through query but cannot be changed.
     */
    private static SelectionBuilder buildQuery(final Uri uri){
        final SelectionBuilder builder = new SelectionBuilder();
        switch (uriMatcher.match(uri)) {
            case CATEGORIES_DIR:{
                return builder.setTable("categories");
            }
			case CATEGORIES_ITEM:{
                // The extracted id is bound to the ? placeholder rather than concatenated into the
                // SQL text.
                final String categoryId = CategoriesContract.categoryIdFromUri(uri);
                return builder.setTable("categories")
                      .where("_id=?", new String[]{categoryId});
            }
			case RECORDINGS_DIR:{
                return builder.setTable("recordings");
            }
            case RECORDINGS_ITEM:{
                final String recordingId = RecordingsContract.recordingIdFromUri(uri);
                return builder.setTable("recordings")
                      .where("_id=?", new String[]{recordingId});
            }
			// For a recording's tag Uri, the affected rows are its link rows in recordings_tags,
			// not the tags themselves. Deleting recordings/5/tags removes only the links whose
			// recording_id is 5.
			case RECORDINGS_ITEM_TAGS_DIR:{
                final String recordingId = RecordingsContract.recordingIdFromUri(uri);
                return builder.setTable("recordings_tags")
                      .where("recording_id=?", new String[]{recordingId});
            }
			case TAGS_DIR:{
                return builder.setTable("tags");
            }
            case TAGS_ITEM:{
                final String tagId = TagsContract.tagIdFromUri(uri);
                return builder.setTable("tags")
                      .where("_id=?", new String[]{tagId});
            }
		}
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}
    
	/**
	 * Read-side counterpart of buildQuery, used only by query with the code it has already
	 * matched. It adds the join codes. For the joins, mapColumn ties ambiguous column names to the
	 * table they must come from, since both sides of each join have an _id column.
	 */
	private static SelectionBuilder buildQueryForMatch(final Uri uri, final int match){
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case CATEGORIES_DIR:{
                return builder.setTable("categories");
            }
			case CATEGORIES_ITEM:{
                final String categoryId = CategoriesContract.categoryIdFromUri(uri);
                return builder.setTable("categories")
                      .where("_id=?", new String[]{categoryId});
            }
			case RECORDINGS_DIR:{
                return builder.setTable("recordings");
            }
            // Same table as RECORDINGS_DIR. The per-category grouping is added by query, which
            // passes recording_category_id as GROUP BY for this code.
            case RECORDINGS_COUNT_IN_CATEGORIES:{
                return builder.setTable("recordings");
            }
            case RECORDINGS_WITH_CATEGORIES:{
                // LEFT OUTER JOIN keeps recordings whose category id is NULL or matches no
                // category; their category columns come back NULL.
                final String tables = "recordings LEFT OUTER JOIN categories ON recordings.recording_category_id=categories._id";
                return builder.setTable(tables)
                      .mapColumn("_id", "recordings")
					  .mapColumn("recording_category_id", "recordings");
            }
            case RECORDINGS_ITEM:{
                final String recordingId = RecordingsContract.recordingIdFromUri(uri);
                return builder.setTable("recordings")
                      .where("_id=?", new String[]{recordingId});
            }
			case RECORDINGS_ITEM_WITH_CATEGORIES:{
                final String recordingId = RecordingsContract.recordingIdFromUri(uri);
                final String tables = "recordings LEFT OUTER JOIN categories ON recordings.recording_category_id=categories._id";
                return builder.setTable(tables)
                      .mapColumn("_id", "recordings")
					  .mapColumn("recording_category_id", "recordings")
					  .where("recordings._id=?", new String[]{recordingId});
            }
			case RECORDINGS_ITEM_TAGS_DIR:{
                final String recordingId = RecordingsContract.recordingIdFromUri(uri);
                // Each link row of the recording is joined to its tag, and _id is taken from tags.
                // The cursor therefore lists the recording's tags by tag id rather than by link
                // row id.
                final String tables = "recordings_tags LEFT OUTER JOIN tags ON recordings_tags.tag_id=tags._id";
                return builder.setTable(tables)
                      .mapColumn("_id", "tags")
					  .where("recordings_tags.recording_id=?", new String[]{recordingId});
            }
			case TAGS_DIR:{
                return builder.setTable("tags");
            }
            case TAGS_ITEM:{
                final String tagId = TagsContract.tagIdFromUri(uri);
                return builder.setTable("tags")
                      .where("_id=?", new String[]{tagId});
            }
			case TAGS_WITH_RECORDINGS: {
				// INNER JOIN drops recordings that have no link rows, so each result row pairs one
				// recording with one of its tags. No column is mapped here, so callers asking for
				// _id must qualify it with a table name. Otherwise SQLite rejects the ambiguous
				// column and query returns null.
				return builder.setTable("recordings INNER JOIN (recordings_tags LEFT OUTER JOIN tags ON recordings_tags.tag_id=tags._id) ON recordings._id = recording_id");
			}
		}
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}
    
    /**
     * Deletes the rows selected by the Uri together with the caller's selection and returns how
     * many were removed. When sync is active and the caller is not the sync adapter, the cloud ids
     * of the rows about to go are read first, since they cannot be looked up after the delete.
     * Those ids are then handed to SyncSettings as deleted items and a sync is requested. Example:
     * deleting recordings/7 whose recording_cloud_id is abc records abc via addDeletedRecording,
     * then calls requestSyncFlag with 16.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) {
            throw new RuntimeException("Database is null");
        }
        // Built before any cloud-id lookup, so an unsupported Uri such as
        // recordings/with_categories fails here with nothing read or deleted.
        final SelectionBuilder builder = buildQuery(uri);
        
        final Context context = getContext();
        final ContentResolver contentResolver = context.getContentResolver();
        final SyncSettings syncSettings = SyncSettings.getInstance(context);
        final boolean isSyncAdapter;
        {
            // A Uri tagged by SyncAdapterUris.asSyncAdapter marks a write made by the sync adapter
            // itself. Such writes skip all sync bookkeeping, so they do not queue another sync.
            boolean syncAdapter = SyncAdapterUris.isSyncAdapter(uri);
            isSyncAdapter = syncAdapter;
        }
        // When doSync is false the three sets stay null. Every later use tests doSync first, and
        // the && short-circuits before the set is touched.
        final boolean doSync = syncSettings.isSyncActive() && !isSyncAdapter;
        final Set<String> tagsToDelete;
        final Set<String> categoriesToDelete;
        final Set<String> recordingsToDelete;
        if(doSync){
            tagsToDelete = new HashSet<>();
            categoriesToDelete = new HashSet<>();
            recordingsToDelete = new HashSet<>();
            // Only the set for the Uri's table is filled; the other two stay empty. A cloud id
            // whose column is NULL is added as null, and the loops after the delete skip it.
            switch (uriMatcher.match(uri)){
				case CATEGORIES_ITEM:{
                    collectCategoryCloudIds(db, categoriesToDelete, uri);
                    break;
                }
				case CATEGORIES_DIR:{
                    collectCategoryCloudIdsWhere(db, categoriesToDelete, selection, selectionArgs);
                    break;
                }
				case RECORDINGS_ITEM:{
                    collectRecordingCloudIds(db, recordingsToDelete, uri);
					break;
				}
				case RECORDINGS_DIR:{
                    collectRecordingCloudIdsWhere(db, recordingsToDelete, selection, selectionArgs);
   					break;
				}
				case TAGS_ITEM:{
                    collectTagCloudIds(db, tagsToDelete, uri);
   					break;
				}
				case TAGS_DIR:{
                    collectTagCloudIdsWhere(db, tagsToDelete, selection, selectionArgs);
					break;
				}
				case RECORDINGS_ITEM_TAGS_DIR:{
                    // The recording id in the Uri is applied to recordings_tags together with the
                    // caller's selection.
                    final SelectionBuilder links = buildQuery(uri).where(selection, selectionArgs);
                    // links carries both the recording id and the caller's selection, so the tag
                    // ids found are those of exactly the link rows the delete below removes.
                    collectTagCloudIdsByRecordingTags(db, tagsToDelete, links.getSelection(), links.getSelectionArgs());
					break;
				}
			}
        }else{
            tagsToDelete = null;
            categoriesToDelete = null;
            recordingsToDelete = null;
        }
        final int retVal;
        // The shared lock serialises this statement with every other statement the provider runs
        // under the same lock.
        synchronized (RecordLibraryDatabase.getLock()) {
            retVal = builder.where(selection, selectionArgs).delete(db);
        }
        // Notification depends on the table that changed. In each table branch, a failed sync
        // request makes notifyChange pass syncToNetwork as true, so the framework is asked to sync
        // instead. A successful request, or no sync at all, passes false.
        switch (uriMatcher.match(uri)){
            case CATEGORIES_DIR:
			case CATEGORIES_ITEM:{
                if(doSync && !categoriesToDelete.isEmpty()) {
                    for (String categoryId : categoriesToDelete) {
                        if (categoryId != null) {
                            syncSettings.addDeletedCategory(categoryId);
                        }
                    }
                    // The value passed to SyncUtils differs by table and operation: 1 here and 16
                    // for recordings. The tag branch calls requestSync with 5000L and 256 instead
                    // of requestSyncFlag.
                    boolean syncOK = SyncUtils.requestSyncFlag(context, 1);
                    if(syncOK){
                        if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, false);
                        }
                    } else {
                        if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, true);
                        }
                    }
                }else{
                    if (!db.inTransaction()) {
                        contentResolver.notifyChange(uri, null, false);
                    }
                }
                break;
            }
			case RECORDINGS_DIR:
			case RECORDINGS_ITEM:{
                if(doSync && !recordingsToDelete.isEmpty()){
                    for (String recordingId: recordingsToDelete) {
                        if(recordingId != null){
                            syncSettings.addDeletedRecording(recordingId);
                        }
                    }
                    boolean syncOK = SyncUtils.requestSyncFlag(context, 16);
                    if(syncOK){
                        if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, false);
                        }
                    } else {
                        if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, true);
                        }
                    }
                }else{
                    if (!db.inTransaction()) {
                        contentResolver.notifyChange(uri, null, false);
                    }
                }
    			break;
            }
			case TAGS_DIR:
			case TAGS_ITEM:
			case RECORDINGS_ITEM_TAGS_DIR:{
                // Covers both tags deleted directly and link rows deleted through
                // recordings/<id>/tags. In the latter case, the cloud ids of the tags those links
                // pointed at are recorded with addDeletedTag, while the tag rows themselves are
                // not deleted here.
                if(doSync && !tagsToDelete.isEmpty()){
                    for (String tagId: tagsToDelete) {
                        if(tagId != null){
                            syncSettings.addDeletedTag(tagId);
                        }
                    }
                    boolean syncOK = SyncUtils.requestSync(context, 5000L, 256);
                    if(syncOK){
                        if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, false);
                        }
                    } else {
                        if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, true);
                        }
                    }
                }else{
                    if (!db.inTransaction()) {
                        contentResolver.notifyChange(uri, null, false);
                    }
                }
    			break;
            }
            default:
            {
                if (!db.inTransaction()) {
                    contentResolver.notifyChange(uri, null, false);
                }
                break;
            }
        }
        // Inside applyBatch's transaction both the notifications above and this backup call are
        // skipped; applyBatch sends them after the whole batch succeeds.
        if (!db.inTransaction()) {
            backupManager.dataChanged();
        }
        return retVal;
    }
    
    /**
     * Answers stream-type requests for a single recording. When the filter starts with audio, the
     * recording's stored mime_type is returned as the only type. Any other Uri or filter, or a
     * missing row, falls through to ContentProvider's default, which is null.
     */
    @Override
    public String[] getStreamTypes(final Uri uri, final String mimeTypeFilter) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
        final int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriType){
            case RECORDINGS_ITEM:{
                if(mimeTypeFilter.startsWith("audio")){
                    final String recordingId = RecordingsContract.recordingIdFromUri(uri);
                    final SelectionBuilder builder = new SelectionBuilder()
                         .setTable("recordings")
                         .where("_id=?", new String[]{recordingId});
                    Cursor cursor = builder.query(db, new String[]{"mime_type"}, null);
                    if (cursor != null) {
                        try {
                            // The cursor is closed in finally whether or not a row was found.
                            if (cursor.moveToFirst()) {
                                return new String[]{cursor.getString(0)};
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                break;
            }
        }
        
        return super.getStreamTypes(uri, mimeTypeFilter);
    }
    
    @Override
    public String getType(final Uri uri) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
        final int uriType = uriMatcher.match(uri);
        switch (uriType) {
			case CATEGORIES_DIR: {
				return "vnd.android.cursor.dir/vnd.com.ls.iris.light.provider.categories";
			}
			case CATEGORIES_ITEM: {
				return "vnd.android.cursor.item/vnd.com.ls.iris.light.provider.categories";
			}
			case RECORDINGS_DIR:
			case RECORDINGS_WITH_CATEGORIES:
			case RECORDINGS_ITEM_TAGS_DIR:{
                 return "vnd.android.cursor.dir/vnd.com.ls.iris.light.provider.recordings";
			}
			case RECORDINGS_ITEM_WITH_CATEGORIES:{
                 return "vnd.android.cursor.item/vnd.com.ls.iris.light.provider.recordings";
			}
			case RECORDINGS_ITEM: {
                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                final SelectionBuilder builder = buildQuery(uri);
                Cursor cursor;
                // Only the query itself runs under the shared lock; reading and closing the cursor
                // happen after it is released.
                synchronized (RecordLibraryDatabase.getLock()) {
                    cursor = builder.query(db, new String[]{"mime_type"}, null);
                }
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            return cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
				return "audio/*";
			}
			case TAGS_DIR:
			case TAGS_WITH_RECORDINGS:{
				return "vnd.android.cursor.dir/vnd.com.ls.iris.light.provider.recordings";
			}
			case TAGS_ITEM:{
				return "vnd.android.cursor.item/vnd.com.ls.iris.light.provider.recordings";
			}
		}
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    
    /**
     * Inserts one row and returns the Uri of the new row, or, for a tag link, the Uri of the
     * linked tag. insertOrThrow raises SQLException on errors such as constraint violations, so a
     * failed insert surfaces as an exception. Only the four codes handled below are accepted; item
     * and join Uris throw UnsupportedOperationException. Categories, recordings and tag links
     * request a sync when doSync is true, while a new tag never does.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
        final Context context = getContext();
        if(context == null){
            throw new RuntimeException("RecordLibraryProvider doesn't have context");
        }
        final ContentResolver contentResolver = context.getContentResolver();
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int uriType = uriMatcher.match(uri);
		final boolean isSyncAdapter;
        {
            boolean syncAdapter = SyncAdapterUris.isSyncAdapter(uri);
            isSyncAdapter = syncAdapter;
        }
		final boolean doSync = SyncSettings.getInstance(context).isSyncActive() && !isSyncAdapter;
            
		Uri ret = null;
		switch (uriType) {
			case CATEGORIES_DIR: {
                long categoryId;
                synchronized (RecordLibraryDatabase.getLock()) {
                    categoryId = db.insertOrThrow("categories", null, values);
                }
				if (categoryId >= 0) {
					// Example: a new row id of 12 gives CategoriesContract.categoryUri("12"),
					// which is returned so the caller can address the new category.
					ret = CategoriesContract.categoryUri(ObjectUtils.requireNonNull(Long.toString(categoryId)));
					if (doSync) {
						boolean syncOK = SyncUtils.requestSyncFlag(context, 1);
						if (syncOK) {
							if (!db.inTransaction()) {
	                            contentResolver.notifyChange(uri, null, false);
	                            backupManager.dataChanged();
	                        }
						} else {
							if (!db.inTransaction()) {
	                            contentResolver.notifyChange(uri, null, true);
	                            backupManager.dataChanged();
	                        }
						}
					} else {
						if (!db.inTransaction()) {
	                        contentResolver.notifyChange(uri, null, false);
	                        backupManager.dataChanged();
	                    }
					}
					return ret;
				}
				break;
			}
            // A new tag requests no sync here, whatever doSync says; only its notification and
            // backup call follow.
            case TAGS_DIR: {
                long tagId;
                synchronized (RecordLibraryDatabase.getLock()) {
                    tagId = db.insertOrThrow("tags", null, values);
                }
				if (tagId >= 0) {
					ret = TagsContract.tagUri(String.valueOf(tagId));
					if (!db.inTransaction()) {
                        contentResolver.notifyChange(uri, null, false);
                        backupManager.dataChanged();
                    }
					return ret;
				}
				break;
			}
            case RECORDINGS_ITEM_TAGS_DIR: {
                synchronized (RecordLibraryDatabase.getLock()) {
                    // The recording id in the Uri is not written into values, so the caller's
                    // values must already hold every column of the link row. That includes tag_id,
                    // which is read back below to build the returned Uri.
                    db.insertOrThrow("recordings_tags", null, values);
                }
				if (doSync) {
					boolean syncOK = SyncUtils.requestSyncFlag(context, 64);
					if (syncOK) {
						if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, false);
                            backupManager.dataChanged();
                        }
					} else {
						if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, true);
                            backupManager.dataChanged();
                        }
					}
				} else {
					if (!db.inTransaction()) {
                        contentResolver.notifyChange(uri, null, false);
                        backupManager.dataChanged();
                    }
				}
                // If values has no tag_id, getAsString returns null and that null is what tagUri
                // receives.
                String tagIdParam = values.getAsString("tag_id");
                return TagsContract.tagUri(tagIdParam);
			}
			case RECORDINGS_DIR:{
                long recordingId;
                synchronized (RecordLibraryDatabase.getLock()) {
                    recordingId = db.insertOrThrow("recordings", null, values);
                }
				// Example: recording row 7 gives RecordingsContract.recordingUri("7"). With doSync
				// set, requestSyncFlag is called with 4 before notifying.
				if (recordingId >= 0) {
					ret = RecordingsContract.recordingUri(ObjectUtils.requireNonNull(Long.toString(recordingId)));
					if (doSync) {
						boolean syncOK = SyncUtils.requestSyncFlag(context, 4);
						if (syncOK) {
							if (!db.inTransaction()) {
	                            contentResolver.notifyChange(uri, null, false);
	                            backupManager.dataChanged();
	                        }
						} else {
							if (!db.inTransaction()) {
	                            contentResolver.notifyChange(uri, null, true);
	                            backupManager.dataChanged();
	                        }
						}
					} else {
						if (!db.inTransaction()) {
	                        contentResolver.notifyChange(uri, null, false);
	                        backupManager.dataChanged();
	                    }
					}
					return ret;
				}
				break;
			}
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
        return null;
    }
	
	/**
	 * Runs on the main thread before any request. It only constructs the database helper and the
	 * backup manager and returns true. Every other method dereferences dbHelper, so all of them
	 * depend on this having run.
	 */
	@Override
	public boolean onCreate() {
        Context context = getContext();
        if(context==null){
            throw new RuntimeException("No Context in RecordLibraryProvider");
        }
		dbHelper = new RecordLibraryDatabase(context);
        backupManager = new BackupManager(context);
		return true;
	}
	
	
    /**
     * Opens a recording's audio file read-only, using the path stored in the row's _data column.
     * The column must hold a file-scheme URI string, because it is parsed with URI.create and
     * passed to File(URI), which rejects other forms with IllegalArgumentException. Any mode other
     * than "r" throws UnsupportedOperationException, and only recordings/<id> is accepted.
     */
    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException{
	    if (uri == null) {
	        throw new NullPointerException("Uri should not be null");
        }
        final int uriType = uriMatcher.match(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriType) {
            case RECORDINGS_ITEM: {
                final String recordingId = RecordingsContract.recordingIdFromUri(uri);
                final SelectionBuilder builder = new SelectionBuilder()
                       .setTable("recordings")
                       .where("_id=?", new String[]{recordingId});
                Cursor cursor;
                // Read under the shared lock. The cursor is then closed in finally whether a
                // descriptor is returned or an exception is thrown.
                synchronized (RecordLibraryDatabase.getLock()) {
                    cursor = builder.query(db, new String[]{"_data"},
                                           null);
                }
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            final String path = cursor.getString(0);
                            if (path != null) {
                                if (mode.equals("r")) {
                                    return ParcelFileDescriptor.open(new File(URI.create(path)), ParcelFileDescriptor.MODE_READ_ONLY);
                                } else {
                                    throw new UnsupportedOperationException("Unsupported open file mode "+mode);
                                }
                            }
                        }else {
                            // A missing row only logs a warning here; the method still ends in the
                            // RuntimeException after the switch.
                            LogUtils.logWarning(TAG,"Looks like file is missing");
                        }
                    }finally {
                        cursor.close();
                    }
                }
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // Reached whenever no descriptor was returned: no cursor, no row, or a NULL path.
        throw new RuntimeException("DATA query returned null");
    }

    /**
     * Runs a read against the table or join chosen by buildQueryForMatch, adding the caller's
     * selection, projection and sort order. The cursor is registered for change notifications on
     * the requested Uri, so a later notifyChange on that Uri makes its observers reload. Unknown
     * Uris throw, but SQL errors such as an unknown column in the projection are logged and
     * returned as a null cursor.
     */
    @Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int uriType = uriMatcher.match(uri);
		if(uriType==UriMatcher.NO_MATCH){
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

		String groupBy = null;
		// Example: recordings/count_in_categories with projection {recording_category_id,
		// count(*)} returns one row per category id with its recording count. The projection comes
		// from the caller; only the grouping is fixed here.
		if(uriType==RECORDINGS_COUNT_IN_CATEGORIES){
            groupBy = "recording_category_id";
        }

		Cursor cursor;
		try {
			SelectionBuilder builder = buildQueryForMatch(uri, uriType);
            synchronized (RecordLibraryDatabase.getLock()) {
                cursor = builder.where(selection, selectionArgs).query(db, projection, groupBy, null, sortOrder, null);
            }
			// Registered only after the query succeeds, so a failed query registers nothing.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (SQLiteException e) {
            //Fallback to null
			LogUtils.logWarning(TAG, e.toString());
			cursor = null;
		}
		return cursor;
	}
	
	
	/**
	 * Updates the rows selected by the Uri and the caller's selection and returns the number
	 * changed. With doSync true, recordings and tags also have their sync status moved from SYNCED
	 * to NEEDS_UPDATE after the data update, and a sync is requested. Categories only request the
	 * sync.
	 */
	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        if (uri == null) {
            throw new NullPointerException("Uri should not be null");
        }
		final Context context = getContext();
		if(context == null){
			throw new RuntimeException("RecordLibraryProvider doesn't have context");
		}
        final ContentResolver contentResolver = context.getContentResolver();
		final SQLiteDatabase db = ObjectUtils.requireNonNull(dbHelper.getWritableDatabase());
		final SelectionBuilder builder = buildQuery(uri);
		final boolean isSyncAdapter;
        {
            boolean syncAdapter = SyncAdapterUris.isSyncAdapter(uri);
            isSyncAdapter = syncAdapter;
        }


		final boolean doSync = SyncSettings.getInstance(context).isSyncActive() && !isSyncAdapter;
        
        final int retVal;
        synchronized (RecordLibraryDatabase.getLock()) {
            // markNeedsUpdate below is given this same builder instance.
            retVal = builder.where(selection, selectionArgs).update(db, values);
        }
	
		switch (uriMatcher.match(uri)) {
			case CATEGORIES_DIR:
			case CATEGORIES_ITEM: {
				if (doSync) {
					boolean syncOK = SyncUtils.requestSyncFlag(context, 1);
					if (syncOK) {
						if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, false);
                        }
					} else {
						if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, true);
                        }
					}
				} else {
					if (!db.inTransaction()) {
                        contentResolver.notifyChange(uri, null, false);
                    }
				}
				break;
			}
			case RECORDINGS_DIR:
			case RECORDINGS_ITEM:
			case RECORDINGS_ITEM_WITH_CATEGORIES: {
				if (doSync) {
					// Example: updating recordings/7 while its recording_cloud_sync_status is
					// SYNCED sets that status to NEEDS_UPDATE. A row already in another status
					// keeps it, and requestSyncFlag is then called with 8.
					markNeedsUpdate(db, 
					    "recording_cloud_sync_status", builder);
					boolean syncOK = SyncUtils.requestSyncFlag(context, 8);
					if (syncOK) {
						if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, false);
                        }
					} else {
						if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, true);
                        }
					}
				} else {
					if (!db.inTransaction()) {
                        contentResolver.notifyChange(uri, null, false);
                    }
				}
				break;
			}
			case TAGS_DIR:
			case TAGS_ITEM:
			case RECORDINGS_ITEM_TAGS_DIR: {
				if (doSync) {
					markNeedsUpdate(db, 
					         "tag_cloud_sync_status", builder);
					boolean syncOK = SyncUtils.requestSyncFlag(context, 128);
					if (syncOK) {
						if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, false);
                        }
					} else {
						if (!db.inTransaction()) {
                            contentResolver.notifyChange(uri, null, true);
                        }
					}
				} else {
					if (!db.inTransaction()) {
                        contentResolver.notifyChange(uri, null, false);
                    }
				}
				break;
			}
            default: {
                if (!db.inTransaction()) {
                    contentResolver.notifyChange(uri, null, false);
                }
                break;
            }
		}

        if (!db.inTransaction()) {
            backupManager.dataChanged();
        }
		return retVal;
	}
	
	/**
	 * Sets statusKey to NEEDS_UPDATE, through the given builder, on selected rows whose statusKey
	 * currently equals SYNCED. The SYNCED code is concatenated into the condition rather than
	 * bound. statusKey must be a column of the builder's table.
	 */
	private static void markNeedsUpdate(final SQLiteDatabase db, final String statusKey, final SelectionBuilder builder){
        ContentValues cloudSyncValues = new ContentValues(1);
        cloudSyncValues.put(statusKey, SyncStatus.NEEDS_UPDATE.statusCode);
        builder.where(statusKey + "=" + SyncStatus.SYNCED.statusCode, (String[]) null);
        builder.update(db, cloudSyncValues);
    }
    
    /**
     * Adds the tag_cloud_id of the tag named by a tags/<id> Uri to tagCloudIds. On an empty
     * cursor, moveToFirst leaves the cursor past the last row, so the loop adds nothing.
     */
    private static void collectTagCloudIds(final SQLiteDatabase db, final Set<String> tagCloudIds, final Uri uri){
	    final String tagId = TagsContract.tagIdFromUri(uri);
        Cursor cursor;
        synchronized (RecordLibraryDatabase.getLock()) {
            cursor = db.query("tags",
                                       new String[]{"tag_cloud_id"},
                                       "_id=?",
                                       new String[]{tagId},
                                       null,
                                       null,
                                       null);
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    tagCloudIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }
    /**
     * Same as collectTagCloudIds, but uses the caller's selection on tags. A null selection reads
     * every tag's cloud id, matching a delete of the whole table.
     */
    private static void collectTagCloudIdsWhere(final SQLiteDatabase db, final Set<String> tagCloudIds, final String selection, final String[] selectionArgs){
        Cursor cursor1;
        synchronized (RecordLibraryDatabase.getLock()) {
            cursor1 = db.query("tags",
                                                            new String[]{"tag_cloud_id"},
                                                            selection,
                                                            selectionArgs,
                                                            null,
                                                            null,
                                                            null);
        }
        if (cursor1 != null) {
            try {
                cursor1.moveToFirst();
                while (!cursor1.isAfterLast()) {
                    tagCloudIds.add(cursor1.getString(0));
                    cursor1.moveToNext();
                }
            } finally {
                cursor1.close();
            }
        }
    }

    /**
     * Adds the recording_cloud_id of the recording whose _id equals the id taken from a
     * recordings/<id> Uri.
     */
    private static void collectRecordingCloudIds(final SQLiteDatabase db, final Set<String> recordingCloudIds, final Uri uri){
	    final String recordingId = RecordingsContract.recordingIdFromUri(uri);
        Cursor cursor;
        synchronized (RecordLibraryDatabase.getLock()) {
            cursor = db.query("recordings",
                                       new String[]{"recording_cloud_id"},
                                       "_id=?",
                                       new String[]{recordingId},
                                       null,
                                       null,
                                       null);
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    recordingCloudIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }
    /**
     * Resolves tag cloud ids in two steps. First it collects the tag_id of each recordings_tags
     * row matching the selection into a set, so a tag linked twice is looked up once. Then it
     * reads tag_cloud_id for those tags through an IN condition on _id built by SqlUtils. Example:
     * links to tags 3, 3 and 8 give {3, 8}, and one query then returns both tags' cloud ids.
     */
    private static void collectTagCloudIdsByRecordingTags(final SQLiteDatabase db, final Set<String> tagCloudIds, final String selection, final String[] selectionArgs){
        Cursor cursor;
        synchronized (RecordLibraryDatabase.getLock()) {
            cursor = db.query("recordings_tags",
                                                            new String[]{"tag_id"},
                                                            selection,
                                                            selectionArgs,
                                                            null,
                                                            null,
                                                            null);
        }
        Set<String> tagIds = new HashSet<>();
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    tagIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        // With no matching links the second query is skipped and tagCloudIds is left unchanged.
        if(!tagIds.isEmpty()){
            Cursor cursor1;
            synchronized (RecordLibraryDatabase.getLock()) {
                cursor1 = db.query("tags",
                                                                new String[]{"tag_cloud_id"},
                                                                SqlUtils.buildInClause(ObjectUtils.requireNonNull("_id"), tagIds),
                                                                null,
                                                                null,
                                                                null,
                                                                null);
            }
            if (cursor1 != null) {
                try {
                    cursor1.moveToFirst();
                    while (!cursor1.isAfterLast()) {
                        tagCloudIds.add(cursor1.getString(0));
                        cursor1.moveToNext();
                    }
                } finally {
                    cursor1.close();
                }
            }
        }
    }


    /**
     * Category counterpart of collectTagCloudIds, reading category_cloud_id for the id in a
     * categories/<id> Uri.
     */
    private static void collectCategoryCloudIds(final SQLiteDatabase db, final Set<String> categoryCloudIds, final Uri uri){
	    final String categoryId = CategoriesContract.categoryIdFromUri(uri);
        Cursor cursor;
        synchronized (RecordLibraryDatabase.getLock()) {
            cursor = db.query("categories",
                                       new String[]{"category_cloud_id"},
                                       "_id=?",
                                       new String[]{categoryId},
                                       null,
                                       null,
                                       null);
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    categoryCloudIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }
    /**
     * Reads recording_cloud_id for every recording matching the caller's selection. These are the
     * same rows delete is about to remove from recordings.
     */
    private static void collectRecordingCloudIdsWhere(final SQLiteDatabase db, final Set<String> recordingCloudIds, final String selection, final String[] selectionArgs){
        Cursor cursor;
        synchronized (RecordLibraryDatabase.getLock()) {
            cursor = db.query("recordings",
                                                            new String[]{"recording_cloud_id"},
                                                            selection,
                                                            selectionArgs,
                                                            null,
                                                            null,
                                                            null);
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    recordingCloudIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }
    /**
     * Reads category_cloud_id for every category matching the caller's selection, ahead of a
     * directory delete.
     */
    private static void collectCategoryCloudIdsWhere(final SQLiteDatabase db, final Set<String> categoryCloudIds, final String selection, final String[] selectionArgs){
        Cursor cursor;
        synchronized (RecordLibraryDatabase.getLock()) {
            cursor = db.query("categories",
                                                            new String[]{"category_cloud_id"},
                                                            selection,
                                                            selectionArgs,
                                                            null,
                                                            null,
                                                            null);
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    categoryCloudIds.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
    }
    
    /**
     * Applies all operations in one transaction while holding the shared lock for the whole batch.
     * Java monitors are reentrant, so insert, update and delete can take the same lock on this
     * thread. Because db.inTransaction() is true for them, they skip their own notifications and
     * backup calls, though their sync requests still run as each operation executes. If any
     * operation throws, setTransactionSuccessful is never reached and endTransaction rolls the
     * batch back with no notifications sent.
     */
    @Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentProviderResult[] results;
        synchronized (RecordLibraryDatabase.getLock()) {
			try {
				db.beginTransaction();
				final int opSize = operations.size();
				results = new ContentProviderResult[opSize];
				// A set, so a Uri touched by several operations is notified only once.
				Set<Uri> additionalUris = new HashSet<>(results.length);
				for (int i = 0; i < opSize; i++) {
					ContentProviderOperation operation = operations.get(i);
					// results is passed in so an operation can use back references to the results
					// of earlier operations in the same batch.
					ContentProviderResult result = operation.apply(this, results, i);
					if (result.uri != null) {
						additionalUris.add(result.uri);
						// A tag link insert returns the tag's Uri: its recording's tags are told too.
						additionalUris.add(operation.getUri());
					} else if (result.count != 0) {
						additionalUris.add(operation.getUri());
					}
					results[i] = result;
				}

				db.setTransactionSuccessful();
				Context context = getContext();
				if (context != null) {
					ContentResolver resolver = context.getContentResolver();
					for (Uri additionalUri : additionalUris) {
						resolver.notifyChange(additionalUri, null, false);
					}
				}
                // Called once for the whole batch, whatever the number of operations.
                backupManager.dataChanged();
				return results;
			} finally {
				db.endTransaction();
			}
		}
	}
}
