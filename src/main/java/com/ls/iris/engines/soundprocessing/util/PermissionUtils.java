package com.ls.iris.engines.soundprocessing.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtils {

	/**
	 * True when this app, or the process calling into it, holds the permission.
	 */
	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
