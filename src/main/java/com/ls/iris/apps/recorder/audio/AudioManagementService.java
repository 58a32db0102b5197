/*
 * Runs the recording library's write operations on an IntentService worker thread, one intent at a
 * time. The operations are adding a freshly recorded file, renaming, moving files between storage
 * volumes, deleting, marking cloud recordings to be saved on or removed from the device, tags,
 * starring and category changes. Static start helpers pack an action constant, a data Uri and
 * extras into an explicit Intent. onHandleIntent checks these and dispatches to one handler per
 * action. Handlers write through the ContentResolver to the app's recordings provider and, for
 * local files, to the MediaStore audio table, keeping both in step with the file on disk. Add,
 * rename, move and delete report back through LocalBroadcastManager, and a move also runs in the
 * foreground while it works.
 */
package com.ls.iris.apps.recorder.audio;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.provider.TagsContract;
import com.ls.iris.apps.recorder.sync.RecordingsDownloadService;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.sync.PinStatus;
import com.ls.iris.apps.recorder.sync.SyncUtils;
import com.ls.iris.apps.recorder.ui.BaseActivity;
import com.ls.iris.apps.recorder.ui.HomeActivity;
import com.ls.iris.apps.recorder.utils.BulletSpan;
import com.ls.iris.apps.recorder.utils.SqlUtils;
import com.ls.iris.common.AppConfig;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.common.util.FileUtils;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import static com.ls.iris.common.util.ObjectUtils.requireNonNull;

/**
 * Because IntentService queues intents and handles them serially on one worker thread, a handler
 * never runs alongside another handler, and any intent a handler starts itself runs only after the
 * current one returns.
 */
public final class AudioManagementService extends IntentService {

    private static final String TAG = LogUtils.getTag(AudioManagementService.class);

    /**
     * Constants without COMPLETED, ADDED or BROADCAST in their names are requests routed by
     * onHandleIntent. ACTION_AUDIO_FILE_ADDED and the COMPLETED actions are local broadcasts sent
     * back to listeners, and the two BROADCAST actions are used only during a move.
     */
    public static final String ACTION_AUDIO_FILE_ADD = "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILE_ADD";
    public static final String ACTION_AUDIO_FILE_ADDED = "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILE_ADDED";
    public static final String ACTION_AUDIO_FILE_RENAME = "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILE_RENAME";
    public static final String ACTION_AUDIO_FILE_RENAME_COMPLETED = "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILE_RENAME_COMPLETED";
    public static final String ACTION_AUDIO_FILE_MOVE = "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILE_MOVE";
    public static final String ACTION_AUDIO_FILES_MOVE_COMPLETED = "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILES_MOVE_COMPLETED";
    public static final String ACTION_AUDIO_FILES_DELETE = "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILES_DELETE";
    public static final String ACTION_AUDIO_FILES_DELETE_COMPLETED = "com.ls.iris.apps.recorder.action.ACTION_AUDIO_FILES_DELETE_COMPLETED";
    public static final String ACTION_RECORDINGS_SAVE_TO_DEVICE = "com.ls.iris.apps.recorder.action.ACTION_RECORDINGS_SAVE_TO_DEVICE";
    public static final String ACTION_RECORDINGS_UNSAVE_FROM_DEVICE = "com.ls.iris.apps.recorder.action.ACTION_RECORDINGS_UNSAVE_FROM_DEVICE";
    public static final String ACTION_RECORDING_TAG_ADD = "com.ls.iris.apps.recorder.action.ACTION_RECORDING_TAG_ADD";
    public static final String ACTION_RECORDING_TAG_RENAME = "com.ls.iris.apps.recorder.action.ACTION_RECORDING_TAG_RENAME";
    public static final String ACTION_RECORDING_TAG_DELETE = "com.ls.iris.apps.recorder.action.ACTION_RECORDING_TAG_DELETE";
    public static final String ACTION_RECORDING_STAR = "com.ls.iris.apps.recorder.action.ACTION_RECORDING_STAR";
    public static final String ACTION_RECORDING_CHANGE_CATEGORY = "com.ls.iris.apps.recorder.action.ACTION_RECORDING_CHANGE_CATEGORY";
    /**
     * Sent when a move starts, carrying the ids being moved. It is sent again each time
     * ACTION_BROADCAST_RESEND_IF_FILES_MOVING arrives while that move is still running.
     */
    public static final String ACTION_BROADCAST_FILES_MOVING = "com.ls.iris.apps.recorder.action.ACTION_BROADCAST_FILES_MOVING";
    public static final String ACTION_BROADCAST_RESEND_IF_FILES_MOVING = "com.ls.iris.apps.recorder.action.ACTION_BROADCAST_RESEND_IF_FILES_MOVING";

    /**
     * Extra keys are matched as exact strings by the start helpers, the handlers and broadcast
     * receivers, so any change must be made on every side at once.
     */
    public static final String EXTRA_AUDIO_FILE = "extras.EXTRA_AUDIO_FILE";
    public static final String EXTRA_AUDIO_TITLE = "extras.EXTRA_AUDIO_TITLE";
    public static final String EXTRA_AUDIO_DURATION = "extras.EXTRA_AUDIO_DURATION";
    public static final String EXTRA_AUDIO_ID = "extras.EXTRA_AUDIO_ID";
    public static final String EXTRA_AUDIO_ID_ARRAY = "extras.EXTRA_AUDIO_ID_ARRAY";
    /**
     * Carries a HashSet of Long ids, stored as a Serializable, whose files could not be moved.
     */
    public static final String EXTRA_AUDIO_ID_ARRAY_FAILED = "extras.EXTRA_AUDIO_ID_ARRAY_FAILED";
    public static final String EXTRA_AUDIO_CLOUD_ID_ARRAY = "extras.EXTRA_AUDIO_CLOUD_ID_ARRAY";
    public static final String EXTRA_TAGS_COLLECTION = "com.ls.iris.apps.recorder.extras.EXTRA_TAGS_COLLECTION";
    public static final String EXTRA_CATEGORY_ID = "extras.EXTRA_CATEGORY_ID";
    public static final String EXTRA_IS_STARRED = "extras.EXTRA_IS_STARRED";
    public static final String EXTRA_TAG_LABEL = "extras.EXTRA_TAG_LABEL";
    public static final String EXTRA_TAG_POSITION = "extra.EXTRA_TAG_POSITION";
    public static final String EXTRA_TAG_ID = "extras.EXTRA_TAG_ID";
    /**
     * Silent suppresses the completion broadcast of rename and delete. No-sync makes delete go
     * through the sync adapter form of each row Uri. From-sync-adapter changes how a rename picks
     * its file name. To-primary chooses the move direction, with true meaning secondary to primary
     * volume.
     */
    public static final String EXTRA_SILENT = "extras.SILENT";
    public static final String EXTRA_NOSYNC = "extras.NO_SYNC";
    public static final String EXTRA_FROM_SYNC_ADAPTER = "extras.FROM_SYNC_ADAPTER";
    public static final String EXTRA_TO_PRIMARY_STORAGE = "extras.EXTRA_TO_PRIMARY_STORAGE";
    public static final String EXTRA_SUCCESS = "com.ls.iris.apps.recorder.extras.EXTRA_SUCCESS";
    public static final String EXTRA_MESSAGE = "com.ls.iris.apps.recorder.extras.EXTRA_MESSAGE";

    public AudioManagementService() {
        // The name given to the superclass names the worker thread that IntentService creates.
        super("AudioManagementService");
    }

    /**
     * Builds the auto-cancelling error notification shown when a move left some recordings behind.
     * The collapsed text is a plural message with the failure count, and the expanded big-text
     * body lists the failed titles below a heading. The caller only passes a non-empty set.
     */
    private static Notification createMoveFailedNotification(Context context, Uri recordingCollectionUri, Collection<Long> audioIds,
                                                             boolean moveToInternal) {
        Intent intent = new Intent(context, HomeActivity.class);
        // Single-top plus clear-top lets a tap return to an existing HomeActivity on top of the
        // stack rather than stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Both notification builders use request code 1 with the same target Intent, so they
        // resolve to the same PendingIntent, and FLAG_UPDATE_CURRENT refreshes it in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        CharSequence message = TextUtils.concat(context.getText(
                moveToInternal ? R.string.The_following_recordings_have_not_been_moved_to_device_memory_ :
                R.string.The_following_recordings_have_not_been_moved_to_memory_card_), "\n",
                buildRecordingTitlesText(context.getContentResolver(), recordingCollectionUri, audioIds));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        return notificationBuilder
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setContentTitle(context.getText(R.string.Error_occurred))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(context.getResources().getQuantityString(R.plurals.d_recordings_have_not_been_moved, audioIds.size(), audioIds.size()))
                .setContentIntent(contentIntent)
                .build();
    }

    /**
     * Builds the ongoing notification used by startForeground during a move, with an indeterminate
     * progress bar. For a single id it names the recording. For several ids it uses a generic
     * message, so only one row is queried at most.
     */
    private static Notification createMovingNotification(Context context, Uri recordingCollectionUri, long[] audioIds,
                                                         boolean moveToInternal) {
        CharSequence contentText;
        if (audioIds.length == 1) {
            long audioId = audioIds[0];
            Cursor cursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(recordingCollectionUri, audioId),
                    new String[] { "recording_title" },
                    null, null, null);
            // A missing row throws here. Because handleMove calls this inside its try block, its
            // finally still sends ACTION_AUDIO_FILES_MOVE_COMPLETED with EXTRA_SUCCESS false.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IllegalArgumentException("audio file for id '" + audioId + "' was not found");
            }
            contentText = context.getString(moveToInternal ? R.string.Moving_s_to_device_memory : R.string.Moving_s_to_memory_card,
                    cursor.getString(0));
            cursor.close();
        } else {
            contentText = context.getText(moveToInternal ? R.string.Moving_recordings_to_device_memory : R.string.Moving_recordings_to_memory_card);
        }

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        return notificationBuilder
                .setOngoing(true)
                .setProgress(0, 0, true)
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setContentTitle(context.getText(R.string.app_name))
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .build();
    }

    /**
     * Maps each matching row's local _id, not its cloud id, to its stored _data value. It returns
     * null only when the query gives a null cursor, and an empty map when no cloud id matches,
     * which deleteRecordings treats as nothing deleted.
     */
    private static LongSparseArray<String> queryPathsByCloudIds(ContentResolver contentResolver, Iterable<String> cloudIds) {
        LongSparseArray<String> map = null;
        Cursor cursor = contentResolver.query(RecordingsContract.contentUri,
                new String[] { "_id", MediaStore.Audio.Media.DATA },
                SqlUtils.buildInClause("recording_cloud_id", cloudIds), null, null);
        if (cursor != null) {
            try {
                map = new LongSparseArray<>(cursor.getCount());
                // On an empty cursor moveToFirst leaves the cursor after the last row, so the loop
                // body never runs and the map stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    map.put(cursor.getLong(0), cursor.getString(1));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Same mapping as queryPathsByCloudIds but selected by local ids. An id with no row is simply
     * absent from the map, so it is neither deleted nor counted.
     */
    private static LongSparseArray<String> queryPathsByIds(ContentResolver contentResolver, long[] audioIds) {
        LongSparseArray<String> map = null;
        Cursor cursor = contentResolver.query(RecordingsContract.contentUri,
                new String[] { "_id", MediaStore.Audio.Media.DATA },
                SqlUtils.buildInClause("_id", audioIds), null, null);
        if (cursor != null) {
            try {
                map = new LongSparseArray<>(cursor.getCount());
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    map.put(cursor.getLong(0), cursor.getString(1));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Deletes each mapped recording's local file first, then queues provider deletes only for
     * entries whose file is gone, so a row is never dropped while its file remains. The app
     * provider and MediaStore get one batch each. The Pair's first value is true only when at
     * least one app row was queued and that batch applied. The second value is a read-only message
     * or null.
     */
    private static Pair<Boolean, CharSequence> deleteRecordings(Context context, ContentResolver contentResolver,
                                                      Uri recordingCollectionUri, boolean skipSyncRequest,
                                                      LongSparseArray<String> recordingsMap) {
        final ArrayList<ContentProviderOperation> recListOps = new ArrayList<>();
        final ArrayList<ContentProviderOperation> mediaStoreListOps = new ArrayList<>();
        CharSequence message = null;
        for (int i = 0, size = recordingsMap.size(); i < size; i++) {
            final long audioId = recordingsMap.keyAt(i);
            final URI audioUri;
            String path = recordingsMap.get(audioId);
            // A row with no stored path has no file to remove, so it counts as deleted and only
            // its row goes.
            if (path == null) {
                audioUri = null;
            } else {
                audioUri = URI.create(path);
            }
            boolean deleted = false;
            if (audioUri != null) {
                // Only file: URIs touch the disk. Any other scheme counts as already deleted, so
                // only the database row is removed.
                if ("file".equals(audioUri.getScheme())) {
                    File file = new File(audioUri);
                    StorageVolume storageVolume = Environment.findVolumeContaining(requireNonNull(file.getAbsolutePath()));
                    // The read-only message is set before trying the delete and is kept even if
                    // the delete later succeeds. With several read-only files it is simply set
                    // again with the same text.
                    if (storageVolume != null && Environment.isReadOnly(storageVolume)) {
                        message = context.getText(R.string.Unable_to_delete_read_only_file);
                    }
                    boolean exists = file.exists();
                    // For example, a missing file gives exists false and deleted true, while an
                    // existing file whose delete fails gives deleted false, and its rows are left
                    // in place.
                    boolean deleteResult = exists && file.delete();
                    deleted = !exists || deleteResult;
                } else {
                    deleted = true;
                }
            } else {
                deleted = true;
            }
            if (deleted) {
                //noinspection ConstantConditions
                if (audioUri != null && "file".equals(audioUri.getScheme())) {
                    mediaStoreListOps.add(ContentProviderOperation.newDelete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                            .withSelection(MediaStore.Audio.Media.DATA + "=?", new String[] { requireNonNull(audioUri.getPath()) })
                            .build());
                }
                Uri audioUriFull = requireNonNull(ContentUris.withAppendedId(recordingCollectionUri, audioId));
                // Delete requests that come from startDeleteByCloudIds set EXTRA_NOSYNC, so their
                // deletes use the Uri returned by SyncAdapterUris.asSyncAdapter.
                if (skipSyncRequest) {
                    audioUriFull = SyncAdapterUris.asSyncAdapter(audioUriFull);
                }
                recListOps.add(ContentProviderOperation.newDelete(audioUriFull).build());
            }
        }

        // If every file delete failed, or the map was empty, nothing is applied and the result is
        // false.
        boolean result = !recListOps.isEmpty();
        if (result) {
            try {
                contentResolver.applyBatch("com.ls.iris.apps.recorder.light.provider", recListOps);
            } catch (RemoteException | OperationApplicationException e) {
                LogUtils.logWarning(TAG, "deleteRecordings() applyBatch failed: " + e);
                result = false;
            }
        }

        // The MediaStore batch runs even when the app batch failed. Its own failure is only logged
        // and does not change the result.
        if (!mediaStoreListOps.isEmpty()) {
            try {
                contentResolver.applyBatch(MediaStore.AUTHORITY, mediaStoreListOps);
            } catch (RemoteException | OperationApplicationException e) {
                LogUtils.logWarning(TAG, "deleteRecordings() applyBatch for MediaStore failed: " + e);
            }
        }

        return new Pair<>(result, message);
    }

    private static Pair<Boolean, CharSequence> deleteRecordingsByCloudIds(Context context, ContentResolver contentResolver,
                                                                         Uri audioUri, boolean skipSyncRequest,
                                                                         ArrayList<String> cloudAudioIds) {
        LongSparseArray<String> recordingsMap = queryPathsByCloudIds(contentResolver, cloudAudioIds);
        // A null map, meaning the query returned a null cursor, is reported as failure with no
        // message.
        return recordingsMap != null ?
                deleteRecordings(context, contentResolver, audioUri, skipSyncRequest, recordingsMap) :
                new Pair<Boolean, CharSequence>(false, null);
    }

    private static Pair<Boolean, CharSequence> deleteRecordingsByIds(Context context, ContentResolver contentResolver,
                                                              Uri audioUri, boolean skipSyncRequest, long[] audioIds) {
        LongSparseArray<String> recordingsMap = queryPathsByIds(contentResolver, audioIds);
        // Same fallback as the cloud-id variant: a null cursor reports failure with no message.
        return recordingsMap != null ?
                deleteRecordings(context, contentResolver, audioUri, skipSyncRequest, recordingsMap) :
                new Pair<Boolean, CharSequence>(false, null);
    }

    /**
     * Returns the first name that does not exist yet, trying title.ext, then title(1).ext,
     * title(2).ext and so on. For example, with Memo.m4a and Memo(1).m4a present, title Memo and
     * extension m4a give Memo(2).m4a. An empty extension adds no dot. The check happens only at
     * call time, and the loop has no upper bound.
     */
    private File uniqueFile(File parent, String title, String extension) {
        StringBuilder builder = new StringBuilder();
        File file;
        for (int i = 0;; i++) {
            builder.append(title);
            if (i != 0) {
                builder.append('(').append(i).append(')');
            }
            if (!extension.isEmpty()) {
                builder.append('.').append(extension);
            }
            file = new File(parent, builder.toString());
            // The builder is cleared on every pass so each candidate name starts fresh from the
            // title.
            builder.delete(0, builder.length());
            if (!file.exists()) {
                break;
            }
        }
        return file;
    }

    private static CharSequence buildRecordingTitlesText(ContentResolver contentResolver, Uri audioUri, Collection<Long> audioIds) {
        StringBuilder selectionBuilder = new StringBuilder();
        // Builds the selection by appending each id followed by a comma, then turns the final
        // comma into the closing parenthesis. For example, ids 4 and 9 give _id IN (4,9).
        selectionBuilder.append("_id").append(" IN ").append('(');
        for (long audioId : audioIds) {
            selectionBuilder.append(audioId);
            selectionBuilder.append(',');
        }
        selectionBuilder.setCharAt(selectionBuilder.length() - 1, ')');
        Cursor cursor = contentResolver.query(audioUri, new String[] { "recording_title" }, selectionBuilder.toString(),
                null, "recording_title");
        // A null cursor yields an empty string, so the notification shows only its heading.
        if (cursor == null) {
            return "";
        }
        // The capacity is sized at about 20 characters per title, which is only a growth hint.
        StringBuilder titleTextBuilder = new StringBuilder(cursor.getCount() * 20);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            titleTextBuilder.append(cursor.getString(0));
            // Titles are joined with newlines and none is added after the last one, so no blank
            // line trails the list. Rows come sorted by title because of the sort order in the
            // query above.
            if (!cursor.isLast()) {
                titleTextBuilder.append('\n');
            }
            cursor.moveToNext();
        }
        cursor.close();
        SpannableString titleText = new SpannableString(titleTextBuilder);
        // A single BulletSpan covers the whole joined text, from index 0 to its length.
        titleText.setSpan(new BulletSpan(), 0, titleText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return titleText;
    }

    /**
     * Updates every row matched by the given Uri. startSetStarred supplies the single recording's
     * Uri, so only that row changes. A missing EXTRA_IS_STARRED reads as false and unstars.
     */
    private void updateBookmark(ContentResolver contentResolver, Uri audioUri, Bundle extras) {
        ContentValues values = new ContentValues(1);
        values.put("recording_bookmark", extras.getBoolean(EXTRA_IS_STARRED));
        contentResolver.update(audioUri, values, null, null);
    }

    /**
     * Handles recordings whose data is not a file: URI. Only the title and display name in the app
     * provider change, and no file is touched. The extension is taken from the old display name,
     * so an old name Talk.m4a and title Meeting give Meeting.m4a. Success means exactly one row
     * was updated.
     */
    private void renameCloudRecording(ContentResolver contentResolver, Uri audioUri, Bundle extras, URI oldUri, String oldName) {
        long audioId = extras.getLong(EXTRA_AUDIO_ID, -1L);
        String title = extras.getString(EXTRA_AUDIO_TITLE);
        String extension = Files.getFileExtension(oldName);
        // An old name without an extension gives just the title, with no dot.
        String name = extension.isEmpty() ? title : title + "." + extension;

        ContentValues values = new ContentValues(3);
        values.put("recording_title", title);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);

        // The id is appended to the collection Uri that startRenameFromSync put in the intent
        // data. handleRename has already rejected missing or negative ids, so the -1 default is
        // never used here.
        boolean success = contentResolver.update(ContentUris.withAppendedId(audioUri, audioId), values, null, null) == 1;

        if (!extras.getBoolean(EXTRA_SILENT)) {
            Intent intent = new Intent(ACTION_AUDIO_FILE_RENAME_COMPLETED);
            intent.putExtra(EXTRA_SUCCESS, success);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * User-initiated rename: the exact new name is required, and the rename fails if that name is
     * already taken.
     */
    public static void startRename(Context context, long audioFileId, String newTitle, boolean silent) {
        startRenameFromSync(context, audioFileId, newTitle, silent, false);
    }

    /**
     * The data is the recordings collection Uri, not a single row, and the handlers append
     * EXTRA_AUDIO_ID themselves. When fromSyncAdapter is true, a local file whose name is taken
     * gets a numbered name instead of failing.
     */
    public static void startRenameFromSync(Context context, long audioFileId, String newTitle, boolean silent, boolean fromSyncAdapter) {
        Intent intent = new Intent(ACTION_AUDIO_FILE_RENAME, RecordingsContract.contentUri);
        intent.setClass(context, AudioManagementService.class);
        intent.putExtra(EXTRA_AUDIO_TITLE, newTitle);
        intent.putExtra(EXTRA_AUDIO_ID, audioFileId);
        intent.putExtra(EXTRA_SILENT, silent);
        intent.putExtra(EXTRA_FROM_SYNC_ADAPTER, fromSyncAdapter);
        context.startService(intent);
    }

    /**
     * Unlike most helpers, the data here is the recording's own Uri, and no id extra is sent.
     */
    public static void startSetStarred(Context context, long audioId, boolean starred) {
        Intent intent = new Intent(ACTION_RECORDING_STAR);
        intent.setClass(context, AudioManagementService.class);
        intent.setData(RecordingsContract.recordingUri(String.valueOf(audioId)));
        intent.putExtra(EXTRA_IS_STARRED, starred);
        context.startService(intent);
    }

	/**
	 * The file travels as a Serializable extra and the tags as a Parcelable, read back with
	 * getSerializable and getParcelable. The title may already end with the file's extension, and
	 * handleAddRecording strips it.
	 */
	public static void startAddRecording(Context context, File audioFile, String title, long duration,
                                         long categoryId, boolean bookmarked, TagsCollection2 tags) {
        Intent intent = new Intent(ACTION_AUDIO_FILE_ADD, RecordingsContract.contentUri);
        intent.putExtra(EXTRA_AUDIO_FILE, audioFile);
        intent.putExtra(EXTRA_AUDIO_DURATION, duration);
        intent.putExtra(EXTRA_TAGS_COLLECTION, tags);
        intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        intent.putExtra(EXTRA_IS_STARRED, bookmarked);
        intent.putExtra(EXTRA_AUDIO_TITLE, title);
        intent.setClass(context, AudioManagementService.class);
        context.startService(intent);
    }

    /**
     * The data is the tag's own Uri, so the update in handleTagRename touches only that tag row.
     */
    public static void startTagRename(Context context, String tagId, String newName) {
        Intent intent = new Intent(ACTION_RECORDING_TAG_RENAME);
        intent.setClass(context, AudioManagementService.class);
        intent.setData(TagsContract.tagUri(tagId));
        intent.putExtra(EXTRA_TAG_LABEL, newName);
        context.startService(intent);
    }

    /**
     * The recording id is encoded in the data Uri and recovered by handleTagAdd, so no separate id
     * extra is needed. handleAddRecording calls this once per tag, and each call queues its own
     * intent behind the current one.
     */
    public static void startTagAdd(Context context, String recordingId, String tagName, long positionMillis) {
        Intent intent = new Intent(ACTION_RECORDING_TAG_ADD);
        intent.setClass(context, AudioManagementService.class);
        intent.setData(RecordingsContract.recordingTagsUri(recordingId));
        intent.putExtra(EXTRA_TAG_LABEL, tagName);
        intent.putExtra(EXTRA_TAG_POSITION, positionMillis);
        context.startService(intent);
    }

    /**
     * Always silent and sync-skipping: no completion broadcast is sent, and row deletes use the
     * sync adapter Uri form.
     */
    public static void startDeleteByCloudIds(Context context, ArrayList<String> cloudAudioIds) {
        Intent i = new Intent(ACTION_AUDIO_FILES_DELETE, RecordingsContract.contentUri);
        i.putExtra(EXTRA_AUDIO_CLOUD_ID_ARRAY, cloudAudioIds);
        i.putExtra(EXTRA_SILENT, true);
        i.putExtra(EXTRA_NOSYNC, true);
        i.setClass(context, AudioManagementService.class);
        context.startService(i);
    }

    /**
     * Takes varargs ids. An empty array makes handleMove return before any broadcast or foreground
     * work.
     */
    public static void startMove(Context context, boolean moveToInternalStorage, long... audioIds) {
        Intent i = new Intent(ACTION_AUDIO_FILE_MOVE, RecordingsContract.contentUri);
        i.setClass(context, AudioManagementService.class);
        i.putExtra(EXTRA_AUDIO_ID_ARRAY, audioIds);
        i.putExtra(EXTRA_TO_PRIMARY_STORAGE, moveToInternalStorage);
        context.startService(i);
    }

    /**
     * Not silent and not sync-skipping, so ACTION_AUDIO_FILES_DELETE_COMPLETED is broadcast with
     * the result.
     */
    public static void startDeleteByIds(Context context, long... audioIds) {
        Intent i = new Intent(ACTION_AUDIO_FILES_DELETE, RecordingsContract.contentUri);
        i.putExtra(EXTRA_AUDIO_ID_ARRAY, audioIds);
        i.setClass(context, AudioManagementService.class);
        context.startService(i);
    }

    /**
     * A negative category id clears the category, and any other value, including 0, is stored as
     * given.
     */
    public static void startChangeCategory(Context context, long[] audioIds, long newCategoryId) {
        Intent i = new Intent(ACTION_RECORDING_CHANGE_CATEGORY, RecordingsContract.contentUri);
        i.setClass(context, AudioManagementService.class);
        i.putExtra(EXTRA_CATEGORY_ID, newCategoryId);
        i.putExtra(EXTRA_AUDIO_ID_ARRAY, audioIds);
        context.startService(i);
    }

    /**
     * Moves the specified file if it is a local file.
     * If the target directory exists and points to a file, it will be deleted and replaced by a directory.
     *
     * @param audioFileId ID of the audio
     * @return true if the file has been successfully moved or if it is not a local file
     */
    private boolean moveFile(ContentResolver contentResolver, Uri audioUri, long audioFileId,
                             StorageVolume volumeFrom, StorageVolume volumeTo) {

        // Row Uri of the recording being moved. Its _id stays the same, so ids held by callers
        // remain valid after the move.
        Uri sourceAudioUri = ContentUris.withAppendedId(audioUri, audioFileId);

        String[] audioInfoProjection = { "_data" };
        Cursor cursor = contentResolver.query(sourceAudioUri, audioInfoProjection, null, null, null);
        // A missing row throws. Inside handleMove this stops the remaining ids and the completion
        // broadcast reports EXTRA_SUCCESS false.
        if (cursor == null || !cursor.moveToFirst()) {
            throw new IllegalArgumentException("audio file for id '" + audioFileId + "' was not found");
        }
        String audioPath = cursor.getString(0);
        cursor.close();
        final URI oldUri = URI.create(audioPath);

        if (!"file".equals(oldUri.getScheme())) { // the audio is not a local file
            return true;
        }

        final File currAudioFile = new File(oldUri);

        // The file keeps its name and only its directory changes, to the recording directory of
        // the target volume.
        final File targetDirectory = Environment.getRecordingDirectoryFor(volumeTo);
        final File dstFile = new File(targetDirectory, currAudioFile.getName());

        if (targetDirectory.exists() && !targetDirectory.isDirectory()) { // such path exists but it is a file, not a directory
            targetDirectory.delete();
        }
        if (!targetDirectory.exists()) { // it does not exist yet
            targetDirectory.mkdirs();
        }

        // A missing source file, or a source that is a directory, counts as success, so the id is
        // not reported as failed and no row changes.
        if (!currAudioFile.exists() || currAudioFile.isDirectory()) {
            return true;
        }

        // If the file already sits at the destination, for example when both volumes resolve to
        // the same directory, nothing is moved or rewritten.
        if (currAudioFile.equals(dstFile)) {
            return true;
        }

        try {
            // Guava's Files.move renames the file or copies it and deletes the source. On
            // IOException the id is reported as failed and both provider rows still point at the
            // old path.
            Files.move(currAudioFile, dstFile);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The app provider stores the file: URI form and MediaStore stores the plain absolute
        // path. For example, /x/Rec/a.m4a in MediaStore corresponds to file:/x/Rec/a.m4a in the
        // app provider.
        String newPath = dstFile.getAbsolutePath();
        String newUri = dstFile.toURI().toString();

        // Remove existing entries for the destination, both by URI and by absolute path
        contentResolver.delete(RecordingsContract.contentUri, "_data=?", new String[] { newUri });
        // Without these deletes, a row already pointing at the destination would become a second
        // row for the same file once the source rows are re-pointed below.
        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?",
                new String[] { newPath });

        // Update data of these records
        ContentValues values = new ContentValues(1);
        values.put("_data", newUri);
        contentResolver.update(sourceAudioUri, values, null, null);

        values.clear();
        values.put(MediaStore.Audio.Media.DATA, newPath);
        // The MediaStore row is found by the old absolute path, because MediaStore has no link to
        // the app row's id.
        contentResolver.update(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values,
                MediaStore.Audio.Media.DATA + "=?",
                new String[]{ currAudioFile.getAbsolutePath() });

        return true;
    }

    /**
     * Returns false if such file already exists
     */
    private boolean renameLocalFile(ContentResolver contentResolver, Uri audioUri, Bundle extras, URI oldUri) {
        // handleRename already rejected missing or negative ids, so the -1 default is never used
        // here.
        long audioId = extras.getLong(EXTRA_AUDIO_ID, -1L);
        final File currAudioFile = new File(oldUri);
        final File dir = currAudioFile.getParentFile();
        boolean success = false;
        // A file with no parent directory returns false without sending any broadcast, even when
        // EXTRA_SILENT is not set.
        if (dir == null) {
            LogUtils.logWarning(TAG, "No parent file for: " + currAudioFile);
        } else {

            String currFileFullPath = requireNonNull(currAudioFile.getAbsolutePath());
            String newTitle = requireNonNull(extras.getString(EXTRA_AUDIO_TITLE));

            String extension = requireNonNull(Files.getFileExtension(currFileFullPath));
            // The new name keeps the current extension. For example, /r/Old.m4a renamed to New
            // gives New.m4a, and a file without an extension gets just the title.
            String newFileName = extension.isEmpty() ? newTitle : (newTitle + "." + extension);

            boolean fromSyncAdapter = extras.getBoolean(EXTRA_FROM_SYNC_ADAPTER);
            // Renames from the sync adapter never collide, because uniqueFile numbers the name.
            // User renames use the exact name and fail if it is taken.
            final File newFile = fromSyncAdapter
                    ? uniqueFile(dir, newTitle, extension)
                    : new File(currAudioFile.getParentFile(), newFileName);
            // True for user renames, and for sync renames only when uniqueFile had to number the
            // name, for example New(1).m4a instead of New.m4a. The flag only chooses the Uri form
            // for the update below. Whether a broadcast is sent depends on EXTRA_SILENT alone.
            boolean shouldSendBroadcast = !fromSyncAdapter || fromSyncAdapter && !newFileName.equals(newFile.getName());

            boolean fileExists = newFile.exists();
            // renameTo runs only when the target is absent, and success records its result. If the
            // target exists, success stays false and fileExists selects the message below.
            if (!fileExists && (success = currAudioFile.renameTo(newFile))) {
                ContentValues values = new ContentValues(3);
                String newPath = newFile.toURI().toString();
                values.put("_data", newPath);
                // The title is taken from the name actually used, so a numbered file gets a title
                // such as New(1).
                values.put("recording_title", Files.getNameWithoutExtension(newFile.getName()));
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, newFile.getName());

                Uri uri = requireNonNull(ContentUris.withAppendedId(audioUri, audioId));
                if (!shouldSendBroadcast) {
                    uri = SyncAdapterUris.asSyncAdapter(uri);
                }
                contentResolver.update(uri, values, null, null);

                values.clear();

                // Any MediaStore row already at the new path is removed first, so re-pointing the
                // old row below leaves exactly one row for the file.
                Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID },
                        MediaStore.Audio.Media.DATA + "=?", new String[] { newFile.getAbsolutePath() }, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            contentResolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)),
                                    null, null);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                values.put(MediaStore.Audio.Media.TITLE, Files.getNameWithoutExtension(newFile.getName()));
                values.put(MediaStore.Audio.Media.DATA, newFile.getAbsolutePath());
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, newFile.getName());
                // The old MediaStore row is matched by the path the file had before the rename.
                contentResolver.update(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        values,
                        MediaStore.Audio.Media.DATA + "=?",
                        new String[]{currFileFullPath});
            }

            if (!extras.getBoolean(EXTRA_SILENT)) {
                Intent intent = new Intent(ACTION_AUDIO_FILE_RENAME_COMPLETED);
                intent.putExtra(EXTRA_SUCCESS, success);
                if (!success) {
                    // Failure messages are chosen in order: an existing target gives the
                    // duplicate-name text, otherwise a read-only volume gives the read-only text.
                    // Any other failure is broadcast without a message.
                    if (fileExists) {
                        intent.putExtra(EXTRA_MESSAGE, getText(R.string.Looks_like_file_with_the_same_name_already_exists));
                    } else {
                        StorageVolume storageVolume = Environment.findVolumeContaining(currFileFullPath);
                        if (storageVolume != null && Environment.isReadOnly(storageVolume)) {
                            intent.putExtra(EXTRA_MESSAGE, getText(R.string.Unable_to_rename_read_only_file));
                        }
                    }
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        return success;
    }

    private void handleAddRecording(ContentResolver contentResolver, Uri audioUri, Bundle extras) {
        // All three extras must be present, otherwise an exception is thrown. Category, starred
        // flag and tags are optional.
        if (!extras.containsKey(EXTRA_AUDIO_FILE) || !extras.containsKey(EXTRA_AUDIO_TITLE) || !extras.containsKey(EXTRA_AUDIO_DURATION)) {
            throw new IllegalArgumentException("Audio file has not been added to library. Missing one of the required extras.");
        }

        // Split the file name into title and extension
        File audioFile = (File) extras.getSerializable(EXTRA_AUDIO_FILE);
        String oldName = audioFile.getName();
        String oldTitle = Files.getNameWithoutExtension(oldName);
        String ext = Files.getFileExtension(oldName);

        String desiredTitle = extras.getString(EXTRA_AUDIO_TITLE);
        // Drops the extension if the caller already included it, so a title of Memo.m4a for a file
        // with extension m4a becomes Memo.
        if (desiredTitle.endsWith("." + ext)) {
            desiredTitle = Files.getNameWithoutExtension(desiredTitle);
        }

        // The file on disk is renamed to match the desired title, so the stored title, display
        // name and path agree.
        if (!desiredTitle.equals(oldTitle)) {
            File parentFile = audioFile.getParentFile();
            // With no parent directory the recorded file is deleted and nothing is inserted or
            // broadcast.
            if (parentFile == null) {
                LogUtils.logWarning(TAG, "onAddAudioRecord(): file's parent is null");
                audioFile.delete();
                return;
            }

            // For example, rec_01.m4a with the title Memo becomes Memo.m4a in the same directory.
            File renamedFile = new File(parentFile, desiredTitle + (!ext.isEmpty() ? ("." + ext) : ext));
            if (audioFile.renameTo(renamedFile)) {
                audioFile = renamedFile;
            } else { // rename failed, so keep old title
                desiredTitle = oldTitle;
            }
        }

        String path = audioFile.getAbsolutePath();
        LogUtils.debug(TAG, "Adding new audio file " + path);

        ContentValues valuesRecording = new ContentValues(9);
        ContentValues valuesMedia = new ContentValues(7);

        // As elsewhere, the app provider gets the file: URI and MediaStore gets the absolute path
        // of the same file.
        valuesRecording.put("_data", audioFile.toURI().toString());
        valuesMedia.put(MediaStore.Audio.Media.DATA, path);

        String checksum = null;
        try {
            // If the checksum cannot be computed, null is stored and the recording is still added.
            checksum = FileUtils.computeChecksum(audioFile);
        } catch (IOException e) {
            LogUtils.logWarning(TAG, "onAddAudioRecord() Failed to compute checksum: " + e);
        }
        valuesRecording.put("recording_checksum", checksum);

        // lastModified is in milliseconds and these columns take seconds, so for example 5500 ms
        // becomes 5.
        valuesRecording.put("recording_date_added", audioFile.lastModified() / 1000);
        valuesMedia.put(MediaStore.Audio.Media.DATE_ADDED, audioFile.lastModified() / 1000);

        valuesRecording.put("recording_title", desiredTitle);
        valuesMedia.put(MediaStore.Audio.Media.TITLE, desiredTitle);

        String extension = Files.getFileExtension(path);
        String displayName = desiredTitle + "." + extension;
        valuesRecording.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
        valuesMedia.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);

        // MimeTypeMap returns null for an unknown extension, and that null is stored in both rows.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        valuesRecording.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        valuesMedia.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);

        valuesRecording.put(MediaStore.Audio.Media.SIZE, audioFile.length());
        valuesMedia.put(MediaStore.Audio.Media.SIZE, audioFile.length());

        long duration = extras.getLong(EXTRA_AUDIO_DURATION);
        valuesRecording.put("recording_duration", duration);
        valuesMedia.put(MediaStore.Audio.Media.DURATION, duration);

        valuesRecording.put("recording_bookmark", extras.getBoolean(EXTRA_IS_STARRED));

        long categoryId = extras.getLong(EXTRA_CATEGORY_ID);
        // A category id of 0 or less, or a missing one read as 0, leaves the column out of the
        // insert.
        if (categoryId > 0) {
            valuesRecording.put("recording_category_id", categoryId);
        }

        // The MediaStore insert result is ignored. Only the app provider insert decides whether
        // tags are added and the broadcast is sent.
        contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, valuesMedia);

        Uri recordingUri = contentResolver.insert(audioUri, valuesRecording);
        // A null Uri from the app insert means no tags are added and no ACTION_AUDIO_FILE_ADDED is
        // sent.
        if (recordingUri != null) {
            TagsCollection2 tags = extras.getParcelable(EXTRA_TAGS_COLLECTION);
            String recordingId = RecordingsContract.recordingIdFromUri(recordingUri);
            if (tags != null) {
                Tag t;
                for (int i = 0; i < tags.size(); i++) {
                    t = tags.getTag(i);
                    // Each tag becomes its own ACTION_RECORDING_TAG_ADD intent. These run only
                    // after this intent finishes, so the recording row already exists when they
                    // do. Tag times are passed as positions in milliseconds.
                    startTagAdd(this, recordingId, t.getLabel(), t.getTime());
                }
            }
            Intent intent = new Intent(ACTION_AUDIO_FILE_ADDED);
            // The broadcast carries the file under its final name, after any rename above,
            // together with the new row id.
            intent.putExtra(EXTRA_AUDIO_FILE, audioFile);
            intent.putExtra(EXTRA_AUDIO_ID, Long.parseLong(recordingId));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * The data is the recording's tags Uri, and handleTagDelete removes the link rows under it
     * whose tag_id matches.
     */
    public static void startTagDelete(Context context, String recordingId, String tagId) {
        Intent intent = new Intent(ACTION_RECORDING_TAG_DELETE);
        intent.setClass(context, AudioManagementService.class);
        intent.setData(RecordingsContract.recordingTagsUri(recordingId));
        intent.putExtra(EXTRA_TAG_ID, tagId);
        context.startService(intent);

    }

    /**
     * Handled by handleSaveToDevice, which does nothing but log unless sync is active.
     */
    public static void startSaveToDevice(Context context, long... audioIds) {
        Intent i = new Intent(ACTION_RECORDINGS_SAVE_TO_DEVICE, RecordingsContract.contentUri);
        i.setClass(context, AudioManagementService.class);
        i.putExtra(EXTRA_AUDIO_ID_ARRAY, audioIds);
        context.startService(i);
    }

    /**
     * Validates the id, reads the stored location and display name, then renames on disk for file:
     * URIs or only in the database otherwise.
     */
    private void handleRename(ContentResolver contentResolver, Uri audioUri, Bundle extras) {
        if (!extras.containsKey(EXTRA_AUDIO_ID)) {
            throw new IllegalArgumentException("Audio id not passed");
        }

        long audioId = extras.getLong(EXTRA_AUDIO_ID, -1L);
        if (audioId < 0) {
            throw new IllegalArgumentException("Invalid audio id passed");
        }

        LogUtils.debug(TAG, "Renaming audio file with id " + audioId);

        // This reads from RecordingsContract.contentUri directly, while the rename helpers write
        // through the intent's data Uri.
        Cursor cursor = contentResolver.query(RecordingsContract.contentUri,
                new String[]{"_data", MediaStore.Audio.Media.DISPLAY_NAME},
                "_id=?",
                new String[]{String.valueOf(audioId)}, null);
        String oldName;
        URI oldUri;
        try {
            // A missing row, null data or null display name is only logged, and no broadcast is
            // sent even when not silent.
            if (!cursor.moveToFirst()) {
                LogUtils.logWarning(TAG, "onRenameAudioRecord() No audio file with id " + audioId);
                return;
            }

            String path = cursor.getString(0);
            if (path == null) {
                LogUtils.logWarning(TAG, "onRenameAudioRecord() data is null for recording: " + audioId);
                return;
            }
            oldName = cursor.getString(1);
            if (oldName == null) {
                LogUtils.logWarning(TAG, "onRenameAudioRecord() displayName is null for recording: " + audioId);
                return;
            }

            oldUri = URI.create(path);
        } finally {
            cursor.close();
        }

        // The scheme decides the path: local files are renamed on disk and in MediaStore, and
        // other recordings only in the app provider.
        if ("file".equals(oldUri.getScheme())) {
            renameLocalFile(contentResolver, audioUri, extras, oldUri);
        } else {
            renameCloudRecording(contentResolver, audioUri, extras, oldUri, oldName);
        }
    }

    /**
     * Handled by handleUnsaveFromDevice, which requires sync to be active.
     */
    public static void startUnsaveFromDevice(Context context, long... audioIds) {
        Intent i = new Intent(ACTION_RECORDINGS_UNSAVE_FROM_DEVICE, RecordingsContract.contentUri);
        i.setClass(context, AudioManagementService.class);
        i.putExtra(EXTRA_AUDIO_ID_ARRAY, audioIds);
        context.startService(i);
    }

    /**
     * Moves each recording's file to the other volume, in the direction set by
     * EXTRA_TO_PRIMARY_STORAGE. Listeners are told when the move starts and ends, and failures are
     * reported by toast or notification. The service stays in the foreground for the whole loop.
     */
    private void handleMove(ContentResolver contentResolver, Uri audioUri, Bundle extras) {
        if (!extras.containsKey(EXTRA_AUDIO_ID_ARRAY)) {
            throw new IllegalArgumentException("EXTRA_AUDIO_ID_ARRAY was not supplied");
        }
        if (!extras.containsKey(EXTRA_TO_PRIMARY_STORAGE)) {
            throw new IllegalArgumentException("EXTRA_TO_PRIMARY_STORAGE was not supplied");
        }

        long[] audioIds = extras.getLongArray(EXTRA_AUDIO_ID_ARRAY);
        boolean moveToInternalStorage = extras.getBoolean(EXTRA_TO_PRIMARY_STORAGE);

        // An empty id list returns here, before the receiver is registered, so no start or
        // completion broadcast is sent.
        if (audioIds.length == 0) {
            return;
        }

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        final Intent fileMovingEvent = new Intent(ACTION_BROADCAST_FILES_MOVING);
        fileMovingEvent.putExtra(EXTRA_AUDIO_ID_ARRAY, audioIds);

        // Listeners that miss the start broadcast can ask for it again with
        // ACTION_BROADCAST_RESEND_IF_FILES_MOVING. LocalBroadcastManager delivers on the main
        // thread, so the re-send happens while the worker thread is still moving files.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastManager.sendBroadcast(fileMovingEvent);
            }
        };

        // The receiver is registered before the first send and unregistered in the finally block,
        // so it only answers during this move.
        broadcastManager.registerReceiver(receiver, new IntentFilter(ACTION_BROADCAST_RESEND_IF_FILES_MOVING));

        HashSet<Long> audioIdsSet = new HashSet<Long>(audioIds.length);
        boolean completed = false;
        try {
            broadcastManager.sendBroadcast(fileMovingEvent);

            // bring service to foreground
            startForeground(1, createMovingNotification(this, audioUri, audioIds, moveToInternalStorage));

            StorageVolume primaryVolume = Environment.getPrimaryVolume();
            StorageVolume secondaryVolume = Environment.getSecondaryVolume();
            StorageVolume fromVolume;
            StorageVolume toVolume;
            // True moves from the secondary volume to the primary one, false the other way.
            if (moveToInternalStorage) {
                fromVolume = secondaryVolume;
                toVolume = primaryVolume;
            } else {
                fromVolume = primaryVolume;
                toVolume = secondaryVolume;
            }

            // Ids are moved one after another. A false result records the id and continues, while
            // a thrown exception skips the rest and leaves completed false.
            for (long audioId : audioIds) {
                if (!moveFile(contentResolver, audioUri, audioId, fromVolume, toVolume)) {
                    audioIdsSet.add((Long) audioId);
                }
            }
            completed = true;
        } finally {
            Intent fileMovedEvent = new Intent(ACTION_AUDIO_FILES_MOVE_COMPLETED);
            // EXTRA_SUCCESS is true even when some ids failed. Receivers must check
            // EXTRA_AUDIO_ID_ARRAY_FAILED. It is false only when the move stopped on an error.
            fileMovedEvent.putExtra(EXTRA_SUCCESS, completed);
            fileMovedEvent.putExtra(EXTRA_AUDIO_ID_ARRAY, audioIds);
            fileMovedEvent.putExtra(EXTRA_AUDIO_ID_ARRAY_FAILED, audioIdsSet);

            // The receiver is unregistered before the completion broadcast, so no start event can
            // follow the completion event.
            broadcastManager.unregisterReceiver(receiver);
            broadcastManager.sendBroadcast(fileMovedEvent);

            stopForeground(true);
        }

        // Failures are reported only if at least one id failed, for example with the plural
        // message for 3 when 3 of 5 ids failed. A toast is used while the app is in the
        // foreground, otherwise a notification listing the titles.
        if (!audioIdsSet.isEmpty()) {
            AppConfig appConfig = (AppConfig) getApplication();
            if (appConfig.isAppInForeground()) {
                BaseActivity.showToast(broadcastManager, requireNonNull(getResources().getQuantityString(R.plurals.d_recordings_have_not_been_moved,
                        audioIdsSet.size(), audioIdsSet.size())));
            } else {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.notify(1, createMoveFailedNotification(this, audioUri, audioIdsSet, moveToInternalStorage));
            }
        }
    }

    /**
     * Sets or clears the category of every given recording with one batch. A failed batch is
     * printed and otherwise ignored, with no broadcast.
     */
    private static void handleChangeCategory(ContentResolver contentResolver, Uri audioUri, Bundle extras) {
        if (!extras.containsKey(EXTRA_AUDIO_ID_ARRAY)) {
            throw new IllegalArgumentException("[Failed] Change category. Media ids required");
        }
        if (!extras.containsKey(EXTRA_CATEGORY_ID)) {
            throw new IllegalArgumentException("[Failed] Change category. Category id is requred");
        }

        long newCategoryId = extras.getLong(EXTRA_CATEGORY_ID);
        long[] audioIds = extras.getLongArray(EXTRA_AUDIO_ID_ARRAY);

        ContentValues values = new ContentValues();
        // A negative id clears the category with NULL. Any other value, including 0, is stored as
        // given, unlike handleAddRecording, which leaves out ids of 0 or less.
        if (newCategoryId >= 0) {
            values.put("recording_category_id", newCategoryId);
        } else {
            values.putNull("recording_category_id");
        }

        // Each id gets its own update selected by _id, and the whole list is applied as one batch
        // against the app provider authority.
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>(audioIds.length);
        for (long audioId : audioIds) {
            list.add(ContentProviderOperation
                    .newUpdate(audioUri)
                    .withSelection("_id=?", new String[] { String.valueOf(audioId) })
                    .withValues(values)
                    .build());
        }
        try {
            contentResolver.applyBatch("com.ls.iris.apps.recorder.light.provider", list);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the tag row at the given Uri changes. A missing label extra reads as null and is
     * written as null.
     */
    private void handleTagRename(ContentResolver contentResolver, Uri tagUri, Bundle extras) {
        String newLabel = extras.getString(EXTRA_TAG_LABEL);
        ContentValues values = new ContentValues(1);
        values.put("tag_data", newLabel);
        contentResolver.update(tagUri, values, null, null);
    }

    /**
     * Removes only the link rows under this recording's tags Uri that match the tag id. The tag
     * row itself in TagsContract is not deleted here.
     */
    private void handleTagDelete(ContentResolver contentResolver, Uri recordingTagsUri, Bundle extras) {
        String tagId = extras.getString(EXTRA_TAG_ID);
        contentResolver.delete(recordingTagsUri, "tag_id=?",
                new String[] { tagId });
    }

    /**
     * Two inserts: a new tag row holding the label, then a link row tying that tag to the
     * recording at a position in milliseconds. If the first insert fails, no link is made.
     */
    private void handleTagAdd(ContentResolver contentResolver, Uri recordingTagsUri, Bundle extras) {
        String label = extras.getString(EXTRA_TAG_LABEL);
        // A missing position extra reads as 0.
        Long pos = extras.getLong(EXTRA_TAG_POSITION);

        String recordingId = RecordingsContract.recordingIdFromUri(recordingTagsUri);

        ContentValues tagValues = new ContentValues();
        tagValues.put("tag_data", label);
        Uri tagUri = contentResolver.insert(TagsContract.contentUri, tagValues);
        if (tagUri == null) {
            LogUtils.logWarning(TAG, "onRecordingTagAdd() Failed to insert tag");
        } else {
            String tagId = TagsContract.tagIdFromUri(tagUri);

            // The same ContentValues object is cleared and reused for the link row, so the label
            // is not carried into it.
            tagValues.clear();

            tagValues.put("recording_id", recordingId);
            tagValues.put("tag_id", tagId);
            tagValues.put("position", pos);
            contentResolver.insert(RecordingsContract.recordingTagsUri(recordingId), tagValues);
        }
    }

    /**
     * Asks the cloud sync to stop keeping recordings on the device, changing only each row's pin
     * status through the sync adapter Uri. It needs a non-empty id array and active sync,
     * otherwise it only logs.
     */
    private void handleUnsaveFromDevice(ContentResolver contentResolver, Uri audioUri, Bundle extras) {
        if (!extras.containsKey(EXTRA_AUDIO_ID_ARRAY)) {
            throw new IllegalArgumentException("EXTRA_AUDIO_ID_ARRAY was not supplied");
        }
        long[] audioIds = requireNonNull(extras.getLongArray(EXTRA_AUDIO_ID_ARRAY));

        if (audioIds.length == 0) {
            LogUtils.logWarning(TAG, "onRecordingsUnsaveFromDevice() empty id array passed");
        } else {
            Uri syncAdapterUri = SyncAdapterUris.asSyncAdapter(audioUri);

            if (!SyncSettings.getInstance(this).isSyncActive()) {
                LogUtils.logWarning(TAG, "onRecordingsUnsaveFromDevice() cannot perform this operation unless sync is enabled");
            } else {

                Cursor cursor = contentResolver.query(audioUri, new String[] {
                        "_id",
                        "recording_cloud_pin_status" },
                        SqlUtils.buildInClause("_id", audioIds), null, null);

                if (cursor == null) {
                    LogUtils.logWarning(TAG, "onRecordingsUnsaveFromDevice() query returned null");
                } else {
                    PinStatus syncStatus;
                    ContentValues values = new ContentValues(1);
                    try {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            long id = cursor.getLong(0);

                            syncStatus = PinStatus.fromStatusCode(cursor.getInt(1));
                            // Transitions: SAVE_IN_PROGRESS and DO_NOT_SAVE_REQUESTED are left as
                            // they are, SAVE_REQUESTED goes back to NONE to cancel a pending save,
                            // and any other status becomes DO_NOT_SAVE_REQUESTED.
                            switch (syncStatus) {
                                case SAVE_IN_PROGRESS:
                                case DO_NOT_SAVE_REQUESTED:
                                    LogUtils.logWarning(TAG, "onRecordingsUnsaveFromDevice() sync status doesn't allow unsaving: " + syncStatus);
                                    break;
                                case SAVE_REQUESTED:
                                    values.put("recording_cloud_pin_status", PinStatus.NONE.statusCode);
                                    contentResolver.update(syncAdapterUri, values, "_id=?", new String[] {Long.toString(id)});
                                    values.clear();
                                    break;
                                default:
                                    values.put("recording_cloud_pin_status", PinStatus.DO_NOT_SAVE_REQUESTED.statusCode);
                                    contentResolver.update(syncAdapterUri, values, "_id=?", new String[] {Long.toString(id)});
                                    values.clear();
                                    break;
                            }
                            cursor.moveToNext();
                        }
                    } finally {
                        cursor.close();

                        // The sync request sits in finally, so it is made once after the loop even
                        // if a row update throws.
                        SyncUtils.requestSync(this, 0L, 32);
                    }
                }
            }
        }
    }

    /**
     * Asks for recordings to be kept on the device by updating each row's pin status, then starts
     * RecordingsDownloadService. It only logs when sync is inactive or the query returns a null
     * cursor.
     */
    private void handleSaveToDevice(ContentResolver contentResolver, Uri audioUri, Bundle extras) {
        if (!extras.containsKey(EXTRA_AUDIO_ID_ARRAY)) {
            throw new IllegalArgumentException("EXTRA_AUDIO_ID_ARRAY was not supplied");
        }

        if (!SyncSettings.getInstance(this).isSyncActive()) {
            LogUtils.logWarning(TAG, "onRecordingsSaveToDevice() cannot perform this operation unless sync is enabled");
        } else {
            long[] audioIds = requireNonNull(extras.getLongArray(EXTRA_AUDIO_ID_ARRAY));

            // The computed is_local column is 1 when _data starts with file:/, meaning the file is
            // already on the device.
            Cursor cursor = contentResolver.query(audioUri, new String[] {
                    "_id",
                    "recording_cloud_pin_status",
                    "recording_cloud_id",
                    "_data LIKE 'file:/%' AS is_local" },
                    SqlUtils.buildInClause("_id", audioIds),
                    null, null);
            if (cursor == null) {
                LogUtils.logWarning(TAG, "onRecordingsSaveToDevice() query returned null");
            } else {
                PinStatus syncStatus;
                ContentValues values = new ContentValues(1);
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        long id = cursor.getLong(0);
                        syncStatus = PinStatus.fromStatusCode(cursor.getInt(1));
                        // Transitions: an active or requested save just restarts the download
                        // service, DO_NOT_SAVE_REQUESTED goes back to NONE, and any other status
                        // becomes SAVE_REQUESTED, but only for rows that have a cloud id and are
                        // not already local. These updates use the plain Uri, not the sync adapter
                        // form.
                        switch (syncStatus) {
                            case SAVE_IN_PROGRESS:
                            case SAVE_REQUESTED:
                                Intent i = new Intent(this, RecordingsDownloadService.class);
                                startService(i);
                                break;
                            case DO_NOT_SAVE_REQUESTED:
                                values.put("recording_cloud_pin_status",
                                        PinStatus.NONE.statusCode);
                                contentResolver.update(audioUri, values, "_id=?",
                                        new String[] { Long.toString(id) });
                                values.clear();
                                break;
                            default:
                                if (cursor.getString(2) == null) {
                                    LogUtils.logWarning(TAG, "onRecordingsSaveToDevice() cloud id returned null");
                                } else if (cursor.getInt(3) > 0) {
                                    LogUtils.info(TAG, "onRecordingsSaveToDevice() _data is already a local URI");
                                } else {
                                    values.put("recording_cloud_pin_status",
                                            PinStatus.SAVE_REQUESTED.statusCode);
                                    contentResolver.update(audioUri, values, "_id=?",
                                            new String[] { Long.toString(id) });
                                    values.clear();
                                }
                                break;
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                    // The download service is started once after the loop, in finally, whatever
                    // the rows contained.
                    Intent i = new Intent(this, RecordingsDownloadService.class);
                    startService(i);
                }
            }
        }
    }

    /**
     * Deletes recordings selected by local ids or, when those are absent, by cloud ids. Local ids
     * win if both are given. The result is broadcast unless EXTRA_SILENT is set.
     */
    private void handleDelete(ContentResolver contentResolver, Uri audioUri, Bundle extras) {
        long[] audioIds = extras.getLongArray(EXTRA_AUDIO_ID_ARRAY);
        ArrayList<String> cloudAudioIds = extras.getStringArrayList(EXTRA_AUDIO_CLOUD_ID_ARRAY);

        if (audioIds == null && cloudAudioIds == null) {
            throw new IllegalArgumentException("Audio id array is null");
        }

        boolean silent = extras.getBoolean(EXTRA_SILENT);
        boolean skipSyncRequest = extras.getBoolean(EXTRA_NOSYNC);

        Pair<Boolean, CharSequence> result;
        if (audioIds != null) {
            result = deleteRecordingsByIds(this, contentResolver, audioUri, skipSyncRequest, audioIds);
        } else {
            result = deleteRecordingsByCloudIds(this, contentResolver, audioUri, skipSyncRequest,
                    requireNonNull(cloudAudioIds));
        }

        if (!silent) {
            // Send broadcast to notify that files have been deleted
            Intent intent = new Intent(ACTION_AUDIO_FILES_DELETE_COMPLETED);
            intent.putExtra(EXTRA_SUCCESS, result.first);
            // A message is present only when a file sat on a read-only volume.
            if (result.second != null) {
                intent.putExtra(EXTRA_MESSAGE, result.second);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            LogUtils.logWarning(TAG, "No action provided");
            return;
        }

        // Each action reads its target from the data Uri: the collection Uri, a single recording,
        // a tag, or a recording's tags, depending on the start helper used.
        Uri audioUri = intent.getData();
        if (audioUri == null) {
            LogUtils.logWarning(TAG, "No URI provided");
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            LogUtils.logWarning(TAG, "No extras provided");
            return;
        }

        ContentResolver contentResolver = getContentResolver();
        if (contentResolver == null) {
            LogUtils.logWarning(TAG, "No ContentResolver");
            return;
        }

        switch (action) {
            case ACTION_AUDIO_FILE_ADD:
                handleAddRecording(contentResolver, audioUri, extras);
                return;
            case ACTION_AUDIO_FILE_RENAME:
                handleRename(contentResolver, audioUri, extras);
                return;
            case ACTION_AUDIO_FILE_MOVE:
                handleMove(contentResolver, audioUri, extras);
                return;
            case ACTION_AUDIO_FILES_DELETE:
                handleDelete(contentResolver, audioUri, extras);
                return;
            case ACTION_RECORDINGS_UNSAVE_FROM_DEVICE:
                handleUnsaveFromDevice(contentResolver, audioUri, extras);
                return;
            case ACTION_RECORDINGS_SAVE_TO_DEVICE:
                handleSaveToDevice(contentResolver, audioUri, extras);
                return;
            case ACTION_RECORDING_TAG_ADD:
                handleTagAdd(contentResolver, audioUri, extras);
                return;
            case ACTION_RECORDING_TAG_RENAME:
                handleTagRename(contentResolver, audioUri, extras);
                return;
            case ACTION_RECORDING_TAG_DELETE:
                handleTagDelete(contentResolver, audioUri, extras);
                return;
            case ACTION_RECORDING_STAR:
                updateBookmark(contentResolver, audioUri, extras);
                return;
            case ACTION_RECORDING_CHANGE_CATEGORY:
                handleChangeCategory(contentResolver, audioUri, extras);
                return;
        }
    }
}
