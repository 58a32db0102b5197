/*
 * Looks up the device advertising ID and its limit-ad-tracking flag through PlayServices, and also
 * records the app identifier from AppInfo. The ready flag becomes true in every outcome: services
 * missing, services outdated, lookup error, or success. Callers therefore check isReady before
 * reading. Until then, both ID getters throw IllegalStateException. After a skipped or failed
 * lookup they return null and false.
 */
package com.calveria.core;

import android.content.Context;

import com.calveria.core.common.Logger;

final class AdvertisingIdHolder {
	private String appIdentifier;
	String advertisingId;
	boolean limitAdTracking;
	boolean ready = false;

	/**
	 * Creates an object that load the advertising ID
	 */
	protected AdvertisingIdHolder(final Context context) {
		if (context == null) {
			throw new NullPointerException("Null context");
		}
		final Context appContext = context.getApplicationContext();
		appIdentifier = AppInfo.getAppIdentifier(appContext);
		if (PlayServices.lookup(appContext) == null) {
			// google play service lib is missing
			Logger.warn(false,
					"GooglePlayServices seems to be unavailable. Please include the lib into your app, more info at : http://warden.example/");
			ready = true;
		} else {
			if (!PlayServices.isUpToDate(appContext)) {
				Logger.warn(false,
						"GooglePlayServices seems to be outdated. Please update, more info at : http://warden.example/");
				ready = true;
			} else {
				// The listener may run after the constructor has returned, so ready can still be
				// false here. On success both result fields are written before ready is set.
				PlayServices.fetchAdvertisingId(appContext, new AdvertisingIdListener() {

					@Override
					public final void onError(Exception e) {
						Logger.error(
								"Error while retreiving Advertising ID", e);
						ready = true;
					}

					@Override
					public final void onSuccess(String onSuccess,
							boolean advertisingIdParam) {
						AdvertisingIdHolder.this.advertisingId = onSuccess;
						limitAdTracking = advertisingIdParam;
						ready = true;
						Logger.info("Advertising ID retrieved");
					}
				});
			}
		}
	}

	public final String getAppIdentifier() {
		return appIdentifier;
	}

	public final boolean isReady() {
		return ready;
	}

	public final String getAdvertisingId() {
		if (!ready) {
			throw new IllegalStateException("AdvertinsingID is not ready yet");
		}
		return advertisingId;
	}

	public final boolean isLimitAdTracking() {
		if (!ready) {
			throw new IllegalStateException("AdvertinsingID is not ready yet");
		}
		return limitAdTracking;
	}
}
