package com.ls.iris.apps.recorder.audio;

import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts a name only when StringUtils.endsWith returns true for some RecordFormat's
 * fileExtension; names starting with "." are always rejected.
 */
final class AudioFileFilter implements FilenameFilter {
	private final static RecordFormat[] formats = RecordFormat.values();

	@Override
	public boolean accept(File dir, String filename) {
		if(filename.startsWith(".") || filename.startsWith("..")) return false;

		boolean b = false;
		for(RecordFormat f : formats) {
			if(org.apache.commons.lang3.StringUtils.endsWith(filename, f.fileExtension)) {
				b = true;
				break;
			}
		}
		return b;
	}
}
