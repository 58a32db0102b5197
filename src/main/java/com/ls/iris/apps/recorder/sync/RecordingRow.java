package com.ls.iris.apps.recorder.sync;

import android.database.Cursor;

/**
 * Immutable representation of a recording row, used to synchronize
 * local recordings collection with remote google drive folder.
 */
final class RecordingRow {
    public final int pinStatus;
    public final int syncStatus;
    public final long categoryId;
    public final long duration;
    public final long dateAdded;
    public final long updatedOn;

    public final boolean bookmarked;

    public final String cloudId;
    public final String recordingId;
    public final String filePath;
    public final String displayName;
    public final String mimeType;

    /**
     * Creates recording row representation.
     *
     * @param c cursor, pointing to the recording row.
     */
    RecordingRow(Cursor c) {
        // Preinit check: if primary key is invalid
        // throw IllegalArgumentException.
        String recordingId = c.getString(0);
        // Indexes follow RecordingSyncProjection: 0 is _id, 5 is _data, 6 is _display_name.
        String displayName = c.getString(6);
        String filePath = c.getString(5);

        // Only the first null among id, display name and path is reported.
        if (null == recordingId) {
            throw new IllegalArgumentException("Recording _id should not be null");
        } else if (null == displayName) {
            throw new IllegalArgumentException("Recording _displayName should not be null");
        } else if (null == filePath) {
            throw new IllegalArgumentException("Recording _data should not be null");
        }

        this.recordingId = recordingId;
        this.syncStatus = c.getInt(1);
        this.pinStatus = c.getInt(2);
        // cloudId and mimeType may be null; only the three fields checked above are guaranteed
        // non-null.
        cloudId = c.getString(3);
        categoryId = c.getInt(4);
        this.filePath = filePath;
        this.displayName = displayName;
        mimeType = c.getString(7);
        duration = c.getLong(8);
        // Any positive stored value counts as bookmarked; 0 or a negative value is false.
        bookmarked = c.getInt(9) > 0;
        dateAdded = c.getInt(10);
        updatedOn = c.getLong(11);
    }
}
