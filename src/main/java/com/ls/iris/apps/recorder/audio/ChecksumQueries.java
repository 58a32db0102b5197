package com.ls.iris.apps.recorder.audio;

import java.util.Set;

final class ChecksumQueries {
	/**
	 * Order matters: RecordingFileInfo(Cursor) reads _data at index 0 and the checksum at index 1.
	 */
	public static final String[] COLUMNS = {"_data", "recording_checksum"};

	/**
	 * Builds text such as recording_checksum IN ('a','b'); an empty set throws instead of
	 * producing an empty list.
	 */
	public static String buildChecksumInClause(Set<RecordingFileInfo> set) {
		if(set.isEmpty()) {
			throw new IllegalArgumentException("File set must not be empty");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("recording_checksum").append(" IN (");
		for(RecordingFileInfo i : set) {
			// quotes are doubled so a checksum cannot break out of the SQL literal
			sb.append('\'').append(i.checksum.replace("'", "''")).append('\'').append(',');
		}
		sb.deleteCharAt(sb.length()-1); // remove last ','
		sb.append(')');
		return sb.toString();
	}

}
