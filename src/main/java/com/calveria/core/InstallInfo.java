/*
 * Gives each installation a stable random ID and an install time, both persisted through Config
 * under the app.install.id and app.install.timestamp keys. On first run the constructor generates
 * a UUID and takes the current time, then stores them. Later runs read the stored values back, so
 * they stay the same across launches.
 */
package com.calveria.core;

import android.content.Context;

import com.calveria.core.common.Config;

import java.util.Date;
import java.util.UUID;

/**
 * Holds information created during the first install of the application
 * 
 */
final class InstallInfo {
	private String installId;
	private Date installDate;

	/**
	 * Creates or loads the installation info
	 * 
	 * @param context
	 */
	protected InstallInfo(Context context) {
		if (context == null) {
			throw new NullPointerException("Null context");
		}
		Context appContext = context.getApplicationContext();
		String str = Config.getInstance(appContext).get("app.install.id");
		if (str == null) {
			UUID installIdUuid = UUID.randomUUID();
			str = installIdUuid.toString();
			Config.getInstance(appContext).set("app.install.id", str, true);
		}
		installId = str;
		final Context appContextParam = context.getApplicationContext();
		{
			String timeStr = Config.getInstance(appContextParam).get(
					"app.install.timestamp");
			Date installDate;
			if (timeStr == null) {
				installDate = new Date();
				Config.getInstance(appContextParam).set("app.install.timestamp",
						String.valueOf(installDate.getTime()), true);
			} else {
				// The time is stored as epoch milliseconds in decimal text; a stored value that is
				// not a number makes this throw NumberFormatException.
				long timemillis = Long.valueOf(timeStr);
				installDate = new Date(timemillis);
			}
			this.installDate = installDate;
		}
	}

	public final String getInstallId() {
		return installId;
	}
}
