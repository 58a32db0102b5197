/*
 * Imports audio files from given directories into the recordings content provider. For each
 * existing directory it builds a RecordingFileInfo, with checksum, for every audio file. It then
 * queries the provider for rows having any of those checksums and builds one batch of operations.
 * A known checksum at a new path becomes a path update, a known checksum at the same path is left
 * alone, and an unknown file becomes an insert with size, name, MIME type, duration and date. The
 * batch is applied in one call per directory. As an IntentService it handles intents one at a time
 * on a worker thread.
 */
package com.ls.iris.apps.recorder.audio;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.common.util.ArrayUtils;
import com.ls.iris.common.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class MediaScannerService extends IntentService {

    private static final String TAG = LogUtils.getTag(MediaScannerService.class);

    public MediaScannerService() {
        // The string passed to IntentService becomes the worker thread's name.
        super("MediaScannerSevice");
    }

    /**
     * The IN clause built from the new checksums limits the query to rows that could match. A null
     * cursor returns an empty set, so every file is then treated as new. The cursor is closed in
     * the finally block even if reading a row throws.
     */
    private static Set<RecordingFileInfo> queryExistingRecordings(
            final ContentResolver contentResolver,
            final Set<RecordingFileInfo> newRecordings
    ) {
        Uri baseUri = RecordingsContract.contentUri;
        Cursor currentFileCursor = contentResolver.query(baseUri, ChecksumQueries.COLUMNS,
                ChecksumQueries.buildChecksumInClause(newRecordings), null, null);

        if (currentFileCursor == null) {
            return Collections.emptySet();
        }

        try {
            Set<RecordingFileInfo> existingRecordings =
                    new HashSet<RecordingFileInfo>(currentFileCursor.getCount());
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop adds nothing.
            currentFileCursor.moveToFirst();
            while (!currentFileCursor.isAfterLast()) {
                existingRecordings.add(new RecordingFileInfo(currentFileCursor));
                currentFileCursor.moveToNext();
            }

            return existingRecordings;
        } finally {
            currentFileCursor.close();
        }
    }

    private void scanDirectories(
            final Intent intent
    ) {
        final Bundle bundle = intent.getExtras();

        // Missing extras and a missing directory list both end the scan with the same warning and
        // no provider access.
        if (bundle == null) {
            LogUtils.logWarning(TAG,
                    "[Failure] Scan Dir failed. "
                            + "No EXTRA_DIRECTORIES parameter passed");
            return;
        }

        final Object[] directoryPaths =
                (Object[]) bundle.getSerializable("extra.EXTRA_DIRECTORIES");

        if (directoryPaths == null) {
            LogUtils.logWarning(TAG,
                    "[Failure] Scan Dir failed. "
                            + "No EXTRA_DIRECTORIES parameter passed");
            return;
        }

        // The serialized extra is an Object array; ArrayUtils.copyArray fills a File array of the
        // same length from it, so each entry can be checked as a File.
        final File[] safeDirectoryPaths = new File[directoryPaths.length];
        ArrayUtils.copyArray(directoryPaths, safeDirectoryPaths);

        for (File directory : safeDirectoryPaths) {
            // Paths that do not exist or are not directories are skipped without a warning.
            if (!directory.exists() || !directory.isDirectory()) {
                continue;
            }

            scanDirectory(directory);
        }
    }

    private void scanDirectory(
            final File directory
    ) {
        final Set<RecordingFileInfo> newRecordings = collectRecordings(directory);

        // A directory with no readable audio files returns here, before any provider query.
        if (newRecordings.isEmpty()) {
            return;
        }

        final Set<RecordingFileInfo> existingRecordings =
                queryExistingRecordings(getContentResolver(), newRecordings);

        try {
            // Only RemoteException and OperationApplicationException from the batch are caught and
            // logged; the directory is not retried.
            addFiles(directory, newRecordings, existingRecordings);
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.logWarning(TAG, "Adding files failed: " + e);
        }
    }

    private void addFiles(
            final File directory,
            final Set<RecordingFileInfo> newRecordings,
            final Set<RecordingFileInfo> existingRecordings
    )
            throws OperationApplicationException, RemoteException {
        ContentResolver cr = getContentResolver();
        // One retriever and one ContentValues are reused for every file, and all operations
        // collect in a single batch.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        final ContentValues values = new ContentValues(6);

        try {
            newRecordingLoop:
            for (RecordingFileInfo newFileMetadata : newRecordings) {
                /*
                    If there is a file with the same checksum in db, then the file is duplicate.
                    If the path is also the same then we do not need to do anything. If the path is different,
                    then the existing record is updated to point to the new path.
                */
                for (RecordingFileInfo existingFileMetadata
                        : existingRecordings) {
                    // Each new file is compared with every existing row, so 5 new files against 4
                    // matching rows take up to 20 checks.
                    if (!newFileMetadata.matchesChecksum(existingFileMetadata)) {
                        continue;
                    }

                    if (!newFileMetadata.matchesPath(existingFileMetadata)) {
                        // The path update goes through the sync adapter form of the URI, while
                        // inserts below use the plain content URI.
                        batch.add(ContentProviderOperation
                                .newUpdate(SyncAdapterUris.asSyncAdapter(
                                        RecordingsContract.contentUri
                                ))
                                .withValue("_data", newFileMetadata.path)
                                .withSelection("_data=?", new
                                        String[]{existingFileMetadata.path
                                        })
                                .build());
                    }

                    // Once a checksum matches, the file is never inserted, whether or not its path
                    // changed.
                    continue newRecordingLoop;
                }

                URI fileUri = null;
                // The stored path is parsed as a URI; a path that does not parse is skipped with a
                // warning.
                try {
                    fileUri = new URI(newFileMetadata.path);
                } catch (URISyntaxException e) {
                    LogUtils.warn(TAG, "addFiles(), failed to resolve file URI", e);
                    continue;
                }

                // IllegalArgumentException is caught first because it is also a RuntimeException.
                // A bad data source is only skipped, while any other RuntimeException marks the
                // file as not media and deletes it from disk.
                try {
                    mmr.setDataSource(fileUri.getPath());
                } catch (IllegalArgumentException e) {
                    LogUtils.warn(TAG,
                            "addFiles() MediaMetadataRetriever setDataSource() failed: "
                                    + newFileMetadata.path,
                            e);

                    continue; // Skip this file
                } catch (RuntimeException e) {
                    LogUtils.warn(TAG,
                            "addFiles() Not a media file: " + newFileMetadata.path, e);
                    (new File(fileUri)).delete();

                    continue;
                }

                String durationMsStr = null;

                // extractMetadata returns null when the file has no duration entry, and the
                // duration then stays 0.
                durationMsStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                long durationMs = 0;

                if (durationMsStr != null) {
                    durationMs = Long.parseLong(durationMsStr);
                    // Negative durations are clamped, so a reported -5 is stored as 0.
                    if (durationMs < 0) {
                        durationMs = 0;
                    }
                }

                // The same string already parsed as a URI above, so URI.create does not throw
                // here.
                File file = new File(URI.create(newFileMetadata.path));

                // The title is the file name without its extension; for example, memo.m4a gives
                // memo.
                String title = Files.getNameWithoutExtension(file.getName());

                values.put("_data", newFileMetadata.path);
                values.put("recording_checksum", newFileMetadata.checksum);
                values.put("recording_title", title);

                values.put("_size", file.length());

                values.put("_display_name", file.getName());
                // getMimeTypeFromExtension returns null for an unknown extension, and that null is
                // stored as the MIME type.
                values.put("mime_type",
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                Files.getFileExtension(file.getName())));
                values.put("recording_duration", durationMs);
                // lastModified is in milliseconds and the column takes seconds; for example,
                // 1500000 ms is stored as 1500.
                values.put("recording_date_added", file.lastModified() / 1000);

                batch.add(ContentProviderOperation
                        .newInsert(RecordingsContract.contentUri).withValues(values)
                        .build());

                // Clearing the values keeps fields of one file from carrying over into the next
                // insert.
                values.clear();
            }
        } finally {
            try {
                // release runs even when the loop throws, and a failed release is only logged, so
                // it does not block applyBatch.
                mmr.release();
            } catch (IOException e) {
                LogUtils.warn(TAG, "addFiles() MediaMetadataRetriever release() failed", e);
            }
        }

        // All updates and inserts for this directory go to the provider authority in one call; the
        // batch is still sent when it is empty.
        cr.applyBatch("com.ls.iris.apps.recorder.light.provider", batch);
    }

    private Set<RecordingFileInfo> collectRecordings(
            final File directory
    ) {
        final Set<RecordingFileInfo> newRecordings =
                new HashSet<RecordingFileInfo>();

        // listFiles returns null when the path is not a directory or cannot be read, and the
        // method then returns an empty set.
        final File[] files = directory.listFiles(new AudioFileFilter());
        if (files == null) {
            return newRecordings;
        }

        for (final File file : files) {
            if (file == null) {
                continue;
            }

            RecordingFileInfo newFileMetadata;
            try {
                // A file whose checksum cannot be computed is logged and left out of the set, so
                // it is neither inserted nor matched.
                newFileMetadata = new RecordingFileInfo(file);
            } catch (IOException e) {
                LogUtils.logWarning(
                        TAG, "Failed to compute checksum for file: " + file);
                continue;
            }

            newRecordings.add(newFileMetadata);
        }
        return newRecordings;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String action = intent.getAction();

        // A null action logs a warning; any other action that is not the scan action is ignored
        // without a log.
        if (action == null) {
            LogUtils.logWarning(TAG, "Unknown action");
            return;
        }

        if ("com.ls.iris.apps.recorder.ACTION_SCAN_DIRS".equals(action)) {
            scanDirectories(intent);
        }
    }
}
