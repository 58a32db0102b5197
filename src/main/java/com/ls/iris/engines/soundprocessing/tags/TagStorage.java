package com.ls.iris.engines.soundprocessing.tags;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class TagStorage {

	@Deprecated
	public static final TagsCollection loadTags(File tagFile) throws IOException {
		final FileReader reader = new FileReader(tagFile);
		try {
			// Gson returns null here when the file holds no JSON at all.
			return new GsonBuilder().create().fromJson(reader, TagsCollection.class);
		} finally {
			reader.close();
		}
	}

	@Deprecated
	public static final File getTagFile(final File directory, long timestamp) {
		// Retrieve the location of the file, create directories if .tags wasn't found.
		File tagHome = new File(directory, ".tags");
		// The mkdirs result is ignored, so the returned path may point into a directory that does
		// not exist.
		if (tagHome.exists() != true) tagHome.mkdirs();

		// Create the file and return
		return new File(tagHome, String.valueOf(timestamp) + ".json");
	}

}
