/*
 * Sync states of a row, with the integer codes stored in the provider's status columns.
 * fromStatusCode maps a stored code back and throws IllegalArgumentException for any code outside
 * 0 to 4.
 */
package com.ls.iris.apps.recorder.sync;

public enum SyncStatus {
	NONE(0),
	UPLOAD_REQUESTED(1),
	UPLOADING(2),
	NEEDS_UPDATE(3),
	SYNCED(4);

	public final int statusCode;

	SyncStatus(int statusCode) {
		this.statusCode = statusCode;
	}

	public static SyncStatus fromStatusCode(int statusCode) {
		for (final SyncStatus syncStatus : values()) {
			if (syncStatus.statusCode == statusCode) {
				return syncStatus;
			}
		}

		throw new IllegalArgumentException("No SyncStatus for statusCode: " + statusCode);
	}
}
