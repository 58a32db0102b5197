package com.ls.iris.apps.recorder.sync;

/**
 * The local-copy (pin) status of a recording. These codes are written to the pin status column, so existing numbers must not change.
 */
public enum PinStatus {
	NONE(0),
	SAVE_REQUESTED(1),
	SAVE_IN_PROGRESS(2),
	DO_NOT_SAVE_REQUESTED(3);

	public final int statusCode;

	private PinStatus (int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Linear search over all values; an unknown code throws instead of returning null.
	 */
	public static PinStatus fromStatusCode (int statusCode) {
		PinStatus[] values = values();
		for (int i = 0; i < values.length; ++i) {
			if (values[i].statusCode == statusCode) {
				return values[i];
			}
		}

		throw new IllegalArgumentException("No PinStatus for statusCode: " + statusCode);
	}
}
