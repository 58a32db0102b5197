package com.calveria.core;

/**
 * AdvertisingIdHolder treats either callback as the end of the lookup and sets its ready flag.
 */
interface AdvertisingIdListener {
	/**
	 * Called when the advertising ID has been retreived
	 * 
	 * @param onSuccess
	 *            the advertising ID
	 * @param limitTracking
	 *            whether ad tracking is limited
	 */
	public void onSuccess(String onSuccess, boolean limitTracking);

	/**
	 * Called when the advertising ID could not be retreieved
	 * 
	 * @param e
	 */
	public void onError(Exception e);

}
