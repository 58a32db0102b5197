/*
 * Reports free space on the file system that holds a given path. It uses the long-returning StatFs
 * calls on API 18 and above and the older int-returning ones below.
 */
package com.ls.iris.engines.soundprocessing.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StatFs;

public final class StorageStats {

	private final StatFs statFs;

	public StorageStats(String path) { statFs = new StatFs(path); }

	@SuppressLint("NewApi")
	public long getAvailableBlocks() {
		return Build.VERSION.SDK_INT >= 18
				? statFs.getAvailableBlocksLong()
				: statFs.getAvailableBlocks();
	}

	@SuppressLint("NewApi")
	public long getBlockSize() {
		return Build.VERSION.SDK_INT >= 18
				? statFs.getBlockSizeLong()
				: statFs.getBlockSize();
	}

	@SuppressLint("NewApi")
	public long getAvailableBytes() {
		if (Build.VERSION.SDK_INT >= 18) {
			return statFs.getAvailableBytes();
		} else {
			// Below API 18 the product is taken in long, so 1000 blocks of 4096 bytes give
			// 4096000.
			return getAvailableBlocks() * getBlockSize();
		}
	}
	
}
