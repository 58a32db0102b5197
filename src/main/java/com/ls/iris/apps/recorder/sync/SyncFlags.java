/*
 * Maps the nine sync flag bits to readable names for logging, and tests single bits of a mask.
 */
package com.ls.iris.apps.recorder.sync;

import com.ls.iris.common.util.ObjectUtils;

public final class SyncFlags {
	private int flags;

	public SyncFlags() {
	}

	/**
	 * Lists the names of the set bits in ascending bit order inside brackets, each followed by a
	 * comma and space except TAGS_LOCALLY_DELETED. Example: 257 gives "[CATEGORIES,
	 * TAGS_LOCALLY_DELETED]".
	 */
	static String toFlagString(int flags) {
		final StringBuilder b = new StringBuilder(300);
		b.append('[');

		if (hasFlag(flags, 1))
			b.append("CATEGORIES").append(',').append(' ');

		if (hasFlag(flags, 2))
			b.append("RECORDINGS_REMOTELY_ADDED").append(',').append(' ');

		if (hasFlag(flags, 4))
			b.append("RECORDINGS_LOCALLY_ADDED").append(',').append(' ');

		if (hasFlag(flags, 8))
			b.append("RECORDINGS_LOCALLY_MODIFIED").append(',').append(' ');

		if (hasFlag(flags, 16))
			b.append("RECORDINGS_LOCALLY_DELETED").append(',').append(' ');

		if (hasFlag(flags, 32))
			b.append("RECORDINGS_PIN").append(',').append(' ');

		if (hasFlag(flags, 64))
			b.append("TAGS_LOCALLY_ADDED").append(',').append(' ');

		if (hasFlag(flags, 128))
			b.append("TAGS_LOCALLY_MODIFIED").append(',').append(' ');

		if (hasFlag(flags, 256))
			b.append("TAGS_LOCALLY_DELETED");

		return ObjectUtils.requireNonNull(b.append(']').toString());
	}

	/**
	 * True if any bit of flag is set in flags, so a multi-bit flag matches when just one of its
	 * bits is present.
	 */
	static boolean hasFlag(int flags, int flag) {
		return (flags & flag) != 0;
	}

	@Override
	public String toString() {
		return toFlagString(flags);
	}
}
