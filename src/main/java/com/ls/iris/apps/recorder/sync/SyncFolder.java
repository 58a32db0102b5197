/*
 * Pairs a sync folder name with the account it belongs to, and converts the pair to and from a
 * single string for preferences, split at the platform file separator.
 */
package com.ls.iris.apps.recorder.sync;

import java.io.File;

public final class SyncFolder {
	private static final char separator = File.separatorChar;

	public final String folderName;
	public final String accountName;

	public SyncFolder(final String folderName, final String accountName) {
		this.folderName = folderName;
		this.accountName = accountName;
	}

	/**
	 * Splits at the first separator, so the account name must not contain one while the folder
	 * name may. With '/' as separator, "acct/Rec/a" decodes to account "acct" and folder "Rec/a".
	 * A string without a separator throws IllegalArgumentException.
	 */
	static SyncFolder decodeFromString(final String string) {
		final int splitIndex = string.indexOf(separator);
		if (splitIndex == -1) {
			throw new IllegalArgumentException("The string is not a valid result of SyncFolder.encodeToString()");
		}

		return new SyncFolder(
			string.substring(splitIndex + 1),
			string.substring(0, splitIndex));
	}

	String encodeToString() {
		return accountName + separator + folderName;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final SyncFolder syncFolder = (SyncFolder) o;

		// Both fields must be non-null, here and in hashCode.
		return accountName.equals(syncFolder.accountName) &&
			folderName.equals(syncFolder.folderName);
	}

	@Override
	public int hashCode() {
		int result = 31 + accountName.hashCode();
		result = 31 * result + folderName.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Only the account name is returned, so two folders of the same account print alike.
		return accountName;
	}
}
