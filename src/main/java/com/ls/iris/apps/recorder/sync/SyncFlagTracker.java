/*
 * Keeps the pending sync flags in a process-wide singleton as a list of single-bit entries,
 * guarded by lock, and reports their OR. Each applyFlags call appends one entry per set bit, even
 * if that bit is already present. Each removeFlags call drops one entry per bit, so a bit stays
 * set until it has been removed as many times as it was applied. Only the nine bits 1 through 256
 * are tracked; higher bits are ignored.
 */
package com.ls.iris.apps.recorder.sync;

import java.util.ArrayList;
import java.util.Iterator;

final class SyncFlagTracker {
	private final ArrayList<Integer> flagList = new ArrayList<>(30);
	private final Object lock = new Object();
	private static SyncFlagTracker instance;

	private SyncFlagTracker(int flags) {
		applyFlags(flags);
	}

	/**
	 * ORs every entry, and an empty list yields 0. Example: entries 1, 2, 2 give 3.
	 */
	private int combinedFlags() {
		synchronized (lock) {
			int flags = 0;

			//noinspection ForLoopReplaceableByForEach
			for (final Iterator<Integer> iterator = flagList.iterator(); iterator.hasNext();) {
				flags |= iterator.next();
			}

			return flags;
		}
	}

	/**
	 * The flags argument seeds the tracker only on the first call; later calls return the same
	 * instance and ignore it.
	 */
	public static synchronized SyncFlagTracker getInstance(int flags) {
		if (instance == null) {
			instance = new SyncFlagTracker(flags);
		}

		return instance;
	}

	public int applyFlags(int flagsToApply) {
		// A zero mask adds nothing and only reports the current mask.
		if (flagsToApply == 0) {
			return combinedFlags();
		}

		synchronized (lock) {
			if (SyncFlags.hasFlag(flagsToApply, 1)) {
				flagList.add(1);
			}

			if (SyncFlags.hasFlag(flagsToApply, 2)) {
				flagList.add(2);
			}

			if (SyncFlags.hasFlag(flagsToApply, 4)) {
				flagList.add(4);
			}

			if (SyncFlags.hasFlag(flagsToApply, 8)) {
				flagList.add(8);
			}

			if (SyncFlags.hasFlag(flagsToApply, 16)) {
				flagList.add(16);
			}

			if (SyncFlags.hasFlag(flagsToApply, 32)) {
				flagList.add(32);
			}

			if (SyncFlags.hasFlag(flagsToApply, 64)) {
				flagList.add(64);
			}

			if (SyncFlags.hasFlag(flagsToApply, 128)) {
				flagList.add(128);
			}

			if (SyncFlags.hasFlag(flagsToApply, 256)) {
				flagList.add(256);
			}
		}

		// The mask is computed after this method's lock has been released, so the result may
		// already include a concurrent change.
		return combinedFlags();
	}

	public int removeFlags(int flagsToRemove) {
		synchronized (lock) {
			if (SyncFlags.hasFlag(flagsToRemove, 1)) {
				// The Integer cast selects remove(Object), which drops the first equal entry;
				// remove(int) would treat the value as an index.
				flagList.remove((Integer) 1);
			}

			if (SyncFlags.hasFlag(flagsToRemove, 2)) {
				flagList.remove((Integer) 2);
			}

			if (SyncFlags.hasFlag(flagsToRemove, 4)) {
				flagList.remove((Integer) 4);
			}

			if (SyncFlags.hasFlag(flagsToRemove, 8)) {
				flagList.remove((Integer) 8);
			}

			if (SyncFlags.hasFlag(flagsToRemove, 16)) {
				flagList.remove((Integer) 16);
			}

			if (SyncFlags.hasFlag(flagsToRemove, 32)) {
				flagList.remove((Integer) 32);
			}

			if (SyncFlags.hasFlag(flagsToRemove, 64)) {
				flagList.remove((Integer) 64);
			}

			if (SyncFlags.hasFlag(flagsToRemove, 128)) {
				flagList.remove((Integer) 128);
			}

			if (SyncFlags.hasFlag(flagsToRemove, 256)) {
				flagList.remove((Integer) 256);
			}
		}

		return combinedFlags();
	}
}
