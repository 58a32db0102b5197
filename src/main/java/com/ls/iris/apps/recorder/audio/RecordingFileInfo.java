/*
 * Pairs a recording's location with its checksum, built either from a database cursor row or by
 * reading a file on disk. Two instances are equal only when both the path and the checksum match,
 * while matchesPath and matchesChecksum compare a single field.
 */
package com.ls.iris.apps.recorder.audio;

import android.database.Cursor;

import com.ls.iris.common.util.FileUtils;

import java.io.File;
import java.io.IOException;

final class RecordingFileInfo {
	public final String path;
	public final String checksum;

	/**
	 * Expects column 0 to hold the path and column 1 the checksum, the same order as
	 * ChecksumQueries.COLUMNS; a null in either column throws rather than producing a half-filled
	 * instance.
	 */
	RecordingFileInfo(Cursor c) {
		{
			String tmp = c.getString(0);
			if(tmp != null) {
				path = tmp;
			} else {
				throw new IllegalArgumentException("Cursor returned null at _data");
			}
		}
		{
			String tmp = c.getString(1);
			if(tmp != null) {
				checksum = tmp;
			} else {
				throw new IllegalArgumentException("Cursor returned null at checksum");
			}
		}
	}
	
	RecordingFileInfo(File file) throws IOException {
		// The path is stored in URI form, so path comparisons only match cursor rows that store
		// paths in that same form.
		path 		= file.toURI().toString();
		checksum	= FileUtils.computeChecksum(file);
	}

	public boolean matchesChecksum(RecordingFileInfo rhs) {
		return checksum.equals(rhs.checksum);
	}

	public boolean matchesPath(RecordingFileInfo rhs) {
		return path.equals(rhs.path);
	}

	@Override
	public boolean equals(Object o) {
		return (this == o || (o != null && o instanceof RecordingFileInfo &&
				(checksum.equals(((RecordingFileInfo) o).checksum) &&
				 path.equals(((RecordingFileInfo) o).path))));
	}

	@Override
	public int hashCode() {
		// Combines both fields used by equals, so equal instances hash alike; the hash is 31 * (31
		// + checksum hash) + path hash.
		int result = 31 + checksum.hashCode();
		result = result * 31 + path.hashCode();
		return result;
	}
}
