/*
 * Downloads recordings the user asked to keep locally from Google Drive into the current recording
 * directory, one row at a time. downloadRequestedRecordings checks storage and then repeatedly
 * calls queryAndDownloadNextRecording, which picks the newest row marked SAVE_REQUESTED or
 * SAVE_IN_PROGRESS and hands it to downloadRecording. Each file is written to a hidden temp name
 * that resolveAndCreateLocalFile picks and records in the DownloadFileInfoStore, then renamed and
 * written back to the row. A shared DownloadBatch carries failures, deferred deletes and finished
 * paths until the pass ends with a media scan and applyBatch.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;
import com.ls.iris.apps.recorder.ui.BaseActivity;
import com.ls.iris.apps.recorder.utils.SqlUtils;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.ObjectUtils;
import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

final class RecordingsDownloadHelper {
	private static final String LOG_TAG = "RecordingsDownloadHelper";

	private final Context context;
	private final ContentProviderClient provider;
	private final Drive driveService;
	/**
	 * Loaded once per helper; entries outlive a failed pass, so the same temp file is reused on
	 * the next attempt.
	 */
	private final DownloadFileInfoStore localFiles;

	RecordingsDownloadHelper (Context context, ContentProviderClient provider, Drive driveService) {
		super();

		this.context = context;
		this.provider = provider;
		this.driveService = driveService;

		localFiles = DownloadFileInfoStore.load(context);
	}

	/**
	 * Returns the temp file for the remote file, creating it if needed, and registers a newly
	 * chosen one in the store before returning.
	 */
	private File resolveAndCreateLocalFile (File targetDir, com.google.api.services.drive.model.File remoteFile) throws IOException {
		{
			String existingFilePath = localFiles.getFilePath(remoteFile);
			if (existingFilePath != null) {
				// Only a recorded path still ending in .download is a pending temp file, and
				// createNewFile brings it back if it was deleted; any other stored path is stale
				// and dropped.
				if (existingFilePath.endsWith(".download")) {
					File localFile = new File(existingFilePath);
					if (localFile.exists() || localFile.createNewFile()) {
						return localFile;
					}
					throw new IOException("resolveAndCreateLocalFile() failed to create local file");
				}

				localFiles.clearFilePath(context, remoteFile);
			}
		}

		String reqestedFileTitle = remoteFile.getTitle();
		String reqestedFileName = com.google.common.io.Files.getNameWithoutExtension(reqestedFileTitle);
		String reqestedFileExtension = com.google.common.io.Files.getFileExtension(reqestedFileTitle);
		// When the title has no extension, the extension of the RecordFormat with a matching mime
		// type is used. If nothing matches, the extension stays empty.
		if (reqestedFileExtension.isEmpty()) {
			String remoteMimeType = remoteFile.getMimeType();
			for (RecordFormat format : RecordFormat.values()) {
				if (remoteMimeType.equals(format.mimeType)) {
					reqestedFileExtension = format.fileExtension.substring(1);
					break;
				}
			}
		}
		// When base name and extension match, for example "x" and "x", the extension is dropped
		// and the file is named just "x".
		if (reqestedFileExtension.equals(reqestedFileName)) {
			reqestedFileExtension = "";
		}

		StringBuilder fileName = new StringBuilder();
		// Tries the plain name, then name(1), name(2) and so on until no file with that final name
		// exists; for title "Memo.m4a" with Memo.m4a present, the first free candidate is
		// Memo(1).m4a. Only the final name is checked, not the hidden temp name.
		for (int i = 0; true; ++i) {
			fileName.append(reqestedFileName);
			if (i != 0) {
				fileName.append('(').append(i).append(')');
			}
			if (! reqestedFileExtension.isEmpty()) {
				fileName.append('.').append(reqestedFileExtension);
			}
			File potentialFile = new File(targetDir, fileName.toString());
			fileName.delete(0, fileName.length());
			if (! potentialFile.exists()) {
				// The temp name is the final name with a leading dot and a .download suffix, which
				// downloadRecording strips again after the download.
				File resultFile = new File(targetDir, "." + potentialFile.getName() + ".download");
				if (! resultFile.createNewFile()) {
					throw new IOException("resolveAndCreateLocalFile() failed to create local file");
				}

				localFiles.setFilePath(context, remoteFile, resultFile);
				return resultFile;
			}
		}
	}

	/**
	 * Downloads one row; every failure marks the batch, which ends the current pass.
	 */
	private void downloadRecording (RecordingRow record, File targetDir, DownloadBatch batch) {
		Uri recordingUri = RecordingsContract.recordingUri(record.recordingId);
		Uri syncUri = SyncAdapterUris.asSyncAdapter(recordingUri);

		// A row that already points at a local file: URI, as written after a successful download,
		// only has its pin status reset to NONE, which removes it from the download query.
		if (record.filePath.startsWith("file:/")) {
			ContentValues values = new ContentValues(1);
			values.put("recording_cloud_pin_status", PinStatus.NONE.statusCode);
			try {
				provider.update(syncUri, values, null, null);
			} catch (RemoteException e) {
				LogUtils.logWarning(LOG_TAG, "downloadRecording() applying pin status failed " + e);
				batch.markFailed();
			}
			return;
		}

		// The Closer closes the output stream on exception paths; the explicit close below is what
		// completes the file before the rename.
		com.google.common.io.Closer mStreamCloser = com.google.common.io.Closer.create();
		File tmpFile = null;
		try {
			com.google.api.services.drive.model.File remoteFile = driveService.files().get(record.cloudId).execute();
			if (remoteFile == null) {
				LogUtils.logWarning(LOG_TAG, "downloadRecording() Remote file returned null");
				batch.markFailed();
				return;
			}

			tmpFile = resolveAndCreateLocalFile(targetDir, remoteFile);
			ContentValues inProgress = new ContentValues(3);
			inProgress.put("recording_cloud_pin_status", PinStatus.SAVE_IN_PROGRESS.statusCode);
			// SAVE_IN_PROGRESS rows are still picked up by the query, so an interrupted download
			// is retried with the same temp file.
			provider.update(syncUri, inProgress, null, null);

			OutputStream fos = mStreamCloser.register(new FileOutputStream(tmpFile));
			MediaHttpDownloader downloader = new MediaHttpDownloader(driveService.getRequestFactory().getTransport(), driveService.getRequestFactory().getInitializer());
			// With direct download off, MediaHttpDownloader fetches the content in ranged chunk
			// requests instead of a single request.
			downloader.setDirectDownloadEnabled(false);
			downloader.download(new GenericUrl(remoteFile.getDownloadUrl()), fos);

			fos.flush();
			fos.close();

			File parentDir = tmpFile.getParentFile();
			String tmpFileName = tmpFile.getName();
			if (parentDir == null) {
				LogUtils.logWarning(LOG_TAG, "downloadRecording() local temp file parent returned null");
				batch.markFailed();
				return;
			}
			if (! tmpFileName.endsWith(".download")) {
				LogUtils.logWarning(LOG_TAG, "downloadRecording() local temp file name is invalid");
				batch.markFailed();
				return;
			}

			// Strips the leading dot and the .download suffix: .Memo(1).m4a.download becomes
			// Memo(1).m4a.
			File finalFile = new File(parentDir, tmpFileName.substring(1, tmpFileName.length() - ".download".length()));
			// An existing file with the final name is removed first, since renameTo can fail onto
			// an existing target.
			if (finalFile.exists()) {
				finalFile.delete();
			}

			if (! tmpFile.renameTo(finalFile)) {
				LogUtils.logWarning(LOG_TAG, "downloadRecording() Failed to rename the end file");
				batch.markFailed();
				return;
			}

			inProgress.clear();
			inProgress.put("_data", finalFile.toURI().toString());
			inProgress.put("recording_title", com.google.common.io.Files.getNameWithoutExtension(finalFile.getName()));
			inProgress.put("_display_name", finalFile.getName());

			Uri targetUri;
			// The sync adapter URI is used only while the display name is unchanged.
			if (finalFile.getName().equals(record.displayName)) {
				targetUri = syncUri;
			} else {
				targetUri = recordingUri;
			}
			provider.update(targetUri, inProgress, null, null);

			// The store entry is cleared only after the row is updated, so a failure before this
			// point leaves the temp file to be reused.
			localFiles.clearFilePath(context, remoteFile);
			batch.addScannedFile(finalFile);
		} catch (GoogleJsonResponseException e) {
			if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				batch.addDeleteOperation(record, batch);
				// The row stays queried until the delete is applied after the loop.
				batch.markFailed();
			} else {
				LogUtils.logWarning(LOG_TAG, "downloadRecording(): Error getting file: " + e);
				batch.markFailed();
			}
		} catch (HttpResponseException e) {
			LogUtils.logWarning(LOG_TAG, "downloadRecording(): " + e);
			batch.markFailed();

			ContentValues resetStatusOperation = new ContentValues(1);
			resetStatusOperation.put(
					"recording_cloud_pin_status",
					(e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) ? PinStatus.NONE.statusCode : PinStatus.SAVE_REQUESTED.statusCode);
			try {
				provider.update(recordingUri, resetStatusOperation, null, null);
			} catch (RemoteException e1) {
				LogUtils.logWarning(LOG_TAG, "downloadRecording(): failed to update pin status " + e1);
			}
			BaseActivity.showToast(
					ObjectUtils.requireNonNull(android.support.v4.content.LocalBroadcastManager.getInstance(context)),
					ObjectUtils.requireNonNull(context.getText(R.string.Google_Drive_error_The_file_is_unavailable_at_this_time)));
		} catch (IOException e) {
			LogUtils.logWarning(LOG_TAG, "downloadRecording(): " + e);
			batch.markFailed();

			// The temp file is deleted but its store entry is kept, so the next attempt recreates
			// the file under the same name.
			if (tmpFile != null) {
				tmpFile.delete();
			}
		} catch (RemoteException e) {
			LogUtils.logWarning(LOG_TAG, "downloadRecording(): " + e);
			batch.markFailed();

			if (tmpFile != null) {
				tmpFile.delete();
			}
		} finally {
			try {
				mStreamCloser.close();
			} catch (IOException e) {
				LogUtils.logWarning(LOG_TAG, "downloadRecording() Closer threw: " + e);
			}
		}
	}

	/**
	 * Returns true when a row was found and handed to downloadRecording, whether or not that
	 * download succeeded, and false when no row is left or the query failed.
	 */
	private boolean queryAndDownloadNextRecording (File targetDir, DownloadBatch batch) {
		try {
			Cursor recordsAvailableForDownloadCursor = provider.query(
					RecordingSyncProjection.contentUri,
					RecordingSyncProjection.projection,
					SqlUtils.buildInClause(
							"recording_cloud_pin_status",
							new int[]{PinStatus.SAVE_REQUESTED.statusCode, PinStatus.SAVE_IN_PROGRESS.statusCode}),
					null,
					"recording_date_added DESC");

			if (recordsAvailableForDownloadCursor == null) {
				LogUtils.logWarning(LOG_TAG, "queryAndDownloadNextRecording(): Returned Cursor is null");
				batch.markFailed();
				return false;
			}

			try {
				// Only the first, newest row is taken; the next call queries again, so rows whose
				// status changed drop out.
				if (recordsAvailableForDownloadCursor.moveToFirst()) {
					RecordingRow recordToDownload = new RecordingRow(recordsAvailableForDownloadCursor);
					downloadRecording(recordToDownload, targetDir, batch);
					return true;
				}
			} finally {
				recordsAvailableForDownloadCursor.close();
			}
		} catch (RemoteException e) {
			LogUtils.logWarning(LOG_TAG, "downloadRequestedRecordings(): " + e);
			batch.markFailed();
		}

		return false;
	}

	/**
	 * Synchronized so two passes on the same helper do not use the store and temp files at once.
	 * Returns true only when every download succeeded and the queued operations were applied.
	 */
	public synchronized boolean downloadRequestedRecordings () {
		if (! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			LogUtils.logWarning(LOG_TAG, "downloadRequestedRecordings() external storage is not mounted");
			return false;
		}

		StorageVolume currentStorageVolume = com.ls.iris.common.Environment.getRecordingVolume(context);
		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(currentStorageVolume.getDirectory()))) {
			LogUtils.logWarning(LOG_TAG, "downloadRequestedRecordings() current recording volume is not mounted");
			return false;
		}

		File targetDir = com.ls.iris.common.Environment.getRecordingDirectoryFor(currentStorageVolume);
		// A plain file where the directory should be is deleted and replaced with a directory.
		if (targetDir.exists()) {
			if (! targetDir.isDirectory()) {
				targetDir.delete();
				targetDir.mkdirs();
			}
		} else {
			targetDir.mkdirs();
		}
		if (! targetDir.exists()) {
			LogUtils.logWarning(LOG_TAG, "downloadRequestedRecordings() failed to create recordings directory");
			return false;
		}

		DownloadBatch batch = new DownloadBatch();
		// Stops at the first failure or when no requested row remains.
		while (queryAndDownloadNextRecording(targetDir, batch) && ! batch.isFailed()) {
			// Each call downloads one recording
		}

		String[] scannedFiles = batch.getScannedPaths();
		if (scannedFiles != null) {
			MediaScannerConnection.scanFile(context.getApplicationContext(), scannedFiles, null, null);
		}

		try {
			// Deferred deletes are applied even after a failure, and the result still reports that
			// failure.
			provider.applyBatch(batch.getOperations());

			return ! batch.isFailed();
		} catch (RemoteException|OperationApplicationException e) {
			LogUtils.logWarning(LOG_TAG, "downloadRequestedRecordings() Failed to apply operations");
			return false;
		}
	}
}
