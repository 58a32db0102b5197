/*
 * Collects the results of one download pass: a failure flag that ends the pass, delete operations
 * that are applied together when it ends, and the absolute paths of finished files for the media
 * scanner.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.ContentProviderOperation;

import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.SyncAdapterUris;

import java.io.File;
import java.util.ArrayList;

final class DownloadBatch {
	private boolean failed;
	private final ArrayList<ContentProviderOperation> operations;
	private final ArrayList<String> scannedPaths;

	DownloadBatch () {
		super();
		operations = new ArrayList<ContentProviderOperation>();
		scannedPaths = new ArrayList<String>();
	}

	/**
	 * Queues a sync-adapter delete for the record's row on the batch passed in; nothing runs until
	 * the caller applies getOperations().
	 */
	public void addDeleteOperation (RecordingRow record, DownloadBatch batch) {
		batch.operations.add(ContentProviderOperation.newDelete(SyncAdapterUris.asSyncAdapter(RecordingsContract.recordingUri(record.recordingId))).build());
	}

	public void addScannedFile (File file) {
		scannedPaths.add(file.getAbsolutePath());
	}

	public String[] getScannedPaths () {
		// Returns null rather than an empty array when nothing was scanned, so callers can skip
		// the scan call.
		String[] result = null;

		if (! scannedPaths.isEmpty()) {
			result = new String[scannedPaths.size()];
			scannedPaths.toArray(result);
		}

		return result;
	}

	public void markFailed () {
		failed = true;
	}

	public boolean isFailed () {
		return failed;
	}

	public ArrayList<ContentProviderOperation> getOperations () {
		return operations;
	}
}
