/*
 * Persists, across runs, which local temp file belongs to each remote Drive file id, so an
 * interrupted download can reuse its file. The map is read once from a JSON file in app-private
 * storage. It is rewritten in full after every change that alters it, while reads come from the
 * in-memory map.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.Context;

import com.ls.iris.common.util.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

final class DownloadFileInfoStore {
	private static final String LOG_TAG = "RecordingsDownloadHelper";
	private static final String DOWNLOAD_FILE_INFO_FILE_NAME = "DownloadFileInfo";

	// Maps remote file ids to the local paths of their downloads.
	@com.google.gson.annotations.SerializedName("mFilePathMap")
	private final HashMap<String, String> filePathMap = new HashMap<String, String>();

	private DownloadFileInfoStore () {
		super();
	}

	/**
	 * A missing file, unreadable or malformed JSON, or a null parse result all yield an empty
	 * store.
	 */
	public static DownloadFileInfoStore load (Context context) {
		FileInputStream is = null;
		try {
			is = context.openFileInput(DOWNLOAD_FILE_INFO_FILE_NAME);
			DownloadFileInfoStore result = new com.google.gson.GsonBuilder().create().fromJson(new InputStreamReader(is), DownloadFileInfoStore.class);
			if (result != null) {
				return result;
			}
		} catch (FileNotFoundException | com.google.gson.JsonSyntaxException e) {
			// Ignored
		} catch (com.google.gson.JsonIOException e) {
			// Ignored
		} finally {
			// Runs on every path, including when openFileInput threw and is is still null.
			com.google.common.io.Closeables.closeQuietly(is);
		}

		return new DownloadFileInfoStore();
	}

	private void save (Context context) {
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(context.openFileOutput(DOWNLOAD_FILE_INFO_FILE_NAME, 0));
			os.write(new com.google.gson.GsonBuilder().create().toJson(this, DownloadFileInfoStore.class).getBytes());
			os.flush();
			os.close();
		} catch (IOException|com.google.gson.JsonIOException e) {
			LogUtils.logWarning(LOG_TAG, "writeDownloadFileInfo() failed to write download info: " + e);
			// Deleting the file after a failed write keeps a half-written JSON document from being
			// loaded later, so the next load starts empty.
			context.deleteFile(DOWNLOAD_FILE_INFO_FILE_NAME);
		} finally {
			try {
				// Closes again on every path, because the try block may have thrown before its own
				// close; errors here are swallowed.
				com.google.common.io.Closeables.close(os, true);
			} catch (IOException e) {
				// Ignored
			}
		}
	}

	public String getFilePath (com.google.api.services.drive.model.File remoteFile) {
		return filePathMap.get(remoteFile.getId());
	}

	public void clearFilePath (Context context, com.google.api.services.drive.model.File remoteFile) {
		// Writes to disk only when an entry was actually removed.
		if (filePathMap.remove(remoteFile.getId()) != null) {
			save(context);
		}
	}

	public void setFilePath (Context context, com.google.api.services.drive.model.File remoteFile, File localFile) {
		filePathMap.put(remoteFile.getId(), localFile.getAbsolutePath());
		save(context);
	}
}
